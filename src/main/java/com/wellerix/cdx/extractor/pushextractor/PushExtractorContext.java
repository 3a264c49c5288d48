/*
 * Immutable bundle of the options, cluster and service handed to a push extractor, plus the
 * shutdown wait time read from the options.
 */
package com.wellerix.cdx.extractor.pushextractor;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.google.common.base.Preconditions;

public class PushExtractorContext {

  protected final CdhExtractorOptions options;
  private final Cluster cluster;
  private final Service service;

  public PushExtractorContext(CdhExtractorOptions options, Cluster cluster,
    Service service) {
    // Options and service must be non-null, while cluster is stored unchecked and may be null.
    Preconditions.checkNotNull(options);
    Preconditions.checkNotNull(service);
    this.options = options;
    this.service = service;
    this.cluster = cluster;
  }

  public CdhExtractorOptions getOptions() {
    return options;
  }

  public Service getService() {
    return service;
  }

  public Cluster getCluster() {
    return cluster;
  }

  /**
   * Read from the options on each call rather than cached.
   */
  public long getShutdownWaitTime() {
    return options.getPushExtractorShutdownWaitTime();
  }

}
