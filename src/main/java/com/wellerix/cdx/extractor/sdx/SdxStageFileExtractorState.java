/*
 * Empty state type for SdxStageFilesExtractor, inheriting everything from its base class.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.cdx.extractor.AbstractExtractorState;

public class SdxStageFileExtractorState extends AbstractExtractorState {
}
