/*
 * Builds sdx tasks for HDFS services when small-files reporting is enabled. For each such service
 * it resolves the cluster and service models, then creates one small-files exporter and one
 * context that the returned tasks share. Each such service gets an SdxExtractor that ships local
 * reports. The service named as the staging service also gets an SdxStageFilesExtractor, placed
 * before it in the list, that pulls reports from HDFS into local storage.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.ExporterFactory;
import com.wellerix.cdx.extractor.AbstractCmServiceExtractorFactory;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ClusterManager;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.ServiceManager;
import com.wellerix.cdx.extractor.cm.CmApiClient;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.util.CdxExporterFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SdxExtractorFactory extends AbstractCmServiceExtractorFactory {
    private final ExtractorStateStore stateStore;
    private final CdhExtractorOptions options;
    private final ServiceManager serviceManager;
    /**
     * Created once from the configured exporter type and reused for every exporter this factory
     * builds.
     */
    private final ExporterFactory cdxFactory;
    private final ClusterManager clusterManager;

    /**
     * Compares the service type string with the enum name HDFS; any other type, or reporting
     * switched off, returns false.
     */
    public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
        return ServiceType.HDFS.name().equals(service.getType()) &&
            options.isSmallFilesReportingEnabled();
    }

    @Autowired
    public SdxExtractorFactory(ExtractorStateStore stateStore, CdhExtractorOptions options,
            ClusterManager clusterManager, ServiceManager serviceManager) {
        this.stateStore = stateStore;
        this.options = options;
        this.serviceManager = serviceManager;
        this.clusterManager = clusterManager;
        this.cdxFactory = new ExporterFactory(options.getExporterType());
    }

    protected List<Runnable> getServiceExtractionTasks(CmApiClient client, ApiCluster apiCluster,
            ApiService apiService, HadoopConfiguration config) {
        // Throws a NullPointerException with this message when no staging service name is
        // configured, before any stats, state or exporter is created.
        Preconditions.checkNotNull(options.getHdfsServiceNameForStagingSmallFilesData(),
                "There is no hdfsService selected for staging small files data.");

        //Create a stats entry for this service, if not already present.
        createStatsIfAbsent(apiService.getName());

        Cluster cluster = clusterManager.getOrCreateCluster(apiCluster);
        Service service = serviceManager.getOrCreateService(apiCluster, apiService, client);

        // A new exporter per call, tied to this cluster and service; look-back comes from the
        // exporter defaults and discard retention from the options.
        CdxExporter<File> sfReportsProducer = CdxExporterFactory
                .createExporterWithSimpleFileRecordStore("Sdx-details", cdxFactory, options, cluster,
                        service, ExporterConfig.DEFAULT_MAX_LOOK_BACK,
                        options.getDiscardFilesRentionPeriod());
        SdxExtractorContext context = new SdxExtractorContext(cluster, service, stateStore, options,
                sfReportsProducer, config);
        List<Runnable> tasks = Lists.newArrayList();

        // if service is the one where sdx details files are staged, create a stage task.
        if (apiService.getName().equals(options.getHdfsServiceNameForStagingSmallFilesData())) {
            log.info("Using the HDFS service {} from the cluster {} for staging.",
                    apiService.getName(), apiCluster.getName());
            // Both tasks wrap the same context, so they share its exporter, and SdxExtractor
            // closes that exporter when its run ends.
            tasks.add(wrapExtractionTask(service.getName(), new SdxStageFilesExtractor(context)));
        }
        log.debug("Creating Sdx Extractor for the service {} from the cluster {}.",
                apiService.getName(), apiCluster.getName());
        tasks.add(wrapExtractionTask(service.getName(), new SdxExtractor(context)));
        return tasks;
    }
}
