/*
 * Bundles everything one Oozie extraction run needs (service, Oozie URL, state store, options, ID
 * generator, workflow-job exporter and counters) so the extractor can be built from a single
 * constructor argument. Each context owns a fresh reporter, while the counters object is passed in
 * and can be shared across contexts.
 */
package com.wellerix.cdx.extractor.oozie;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.cdx.extractor.model.Service;

public class OozieExtractorContext {
    private final OozieIdGenerator oozieIdGenerator;
    private final Service service;
    private final ExtractorStateStore stateStore;
    private final CdhExtractorOptions options;
    private final String oozieClientUrl;
    private final OozieCounters counters;
    private final CdxExporter<OozieWorkflowJob> cdxExporter;
    private final OozieExtractorReporter reporter;

    public OozieExtractorContext(OozieIdGenerator oozieIdGenerator, Service service,
                                 ExtractorStateStore stateStore,
                                 CdhExtractorOptions options,
                                 String oozieClientUrl,
                                 OozieCounters counters,
                                 CdxExporter<OozieWorkflowJob> producer) {
        this.oozieIdGenerator = oozieIdGenerator;
        this.service = service;
        this.stateStore = stateStore;
        this.options = options;
        this.oozieClientUrl = oozieClientUrl;
        this.counters = counters;
        this.cdxExporter = producer;
        // Created here rather than passed in, so each context, and the extractor built from it,
        // gathers its own run statistics; the shim reads this same instance to publish them into
        // the counters.
        this.reporter = new OozieExtractorReporter();
    }

    public OozieExtractorReporter getReporter() {
        return reporter;
    }

    public OozieCounters getCounters() {
        return counters;
    }


    public OozieIdGenerator getOozieIdGenerator() {
        return oozieIdGenerator;
    }

    public Service getService() {
        return service;
    }

    public ExtractorStateStore getStateStore() {
        return stateStore;
    }

    public CdhExtractorOptions getOptions() {
        return options;
    }

    public String getOozieClientUrl() {
        return oozieClientUrl;
    }

    public CdxExporter<OozieWorkflowJob> getCdxExporter() {
        return cdxExporter;
    }


}
