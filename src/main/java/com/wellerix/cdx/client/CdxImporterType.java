/*
 * Importer kinds the factory can build: S3-backed file import or no-op.
 */
package com.wellerix.cdx.client;

public enum CdxImporterType {
  FILE,
  NOOP,
}
