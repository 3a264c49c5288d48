/*
 * Three possible support outcomes: supported, not supported, or extraction skipped.
 */
package com.wellerix.cdx.extractor.yarn;

public enum SupportLevel {
  SUPPORTED, NOT_SUPPORTED, SKIP_EXTRACTION
}
