/*
 * Empty state type for SdxExtractor; every field comes from the base class.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.cdx.extractor.AbstractExtractorState;

public class SdxExtractorState extends AbstractExtractorState {
}
