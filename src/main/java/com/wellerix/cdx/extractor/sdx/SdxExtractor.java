/*
 * Sends every locally stored .zip report whose name carries the current cluster's id through the
 * small-files exporter, then records a finish time in the state store. runImpl loads earlier state
 * or starts fresh, calls exportSmallFilesReports, saves the state and bumps the success or failure
 * counter for the exporter's stream name. The exporter is closed in a finally block whatever the
 * outcome.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.Instant;

@Slf4j
public class SdxExtractor implements ServiceExtractionTask {
    /**
     * Counters obtained once for the class and looked up by the exporter's stream name inside
     * runImpl.
     */
    private static TelemetryPublisherCountersMap tpCounters =
            TelemetryPublisherCountersMap.getInstance();

    private final SdxExtractorContext context;

    private String sdxDetailsHdfsPath;

    public SdxExtractor(SdxExtractorContext context) {
        this.context = Preconditions.checkNotNull(context);
        this.sdxDetailsHdfsPath = context.getOptions().getHdfsTargetRootPathForSmallFiles();
    }

    @Override
    public SdxExtractorState run() {
        return runImpl(Instant.now());
    }

    @VisibleForTesting
    SdxExtractorState runImpl(Instant now) {
        // A null result means no state is stored yet for this service id, and a fresh state is
        // created inside the try.
        SdxExtractorState currentState = loadSdxExtractorState();
        try {
            if (currentState == null) {
                currentState = new SdxExtractorState();
            }
            String streamName = context.getSmallFilesExporter().getStreamName();
            try {
                exportSmallFilesReports();
                // Finish time and state are written only after every file was sent, so a failure
                // at any file leaves the stored time unchanged.
                currentState.setLastFinishedTime(now.getMillis());
                saveState(currentState);
                // Runs after saveState, so a save that throws is counted as an ingest failure
                // rather than a success.
                tpCounters.get(streamName).incrementIngestSuccessCount();
                log.info("Successfully sent sdx details file");
            } catch (Exception e) {
                String msg = "Failed to export sdx details file";
                log.error(msg, e);
                tpCounters.get(streamName).incrementIngestFailCount();
                throw new RuntimeException(msg);
            }
        } finally {
            // Runs whether the export succeeded or threw, waiting up to the configured number of
            // shutdown seconds.
            context.getSmallFilesExporter()
                    .close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
        }
        return currentState;
    }

    /**
     * Each local file containing sdx details is sent separately via the exporter.
     */
    @VisibleForTesting
    void exportSmallFilesReports() {
        final File storageDir = new File(context.getOptions().getStorageDirectory());
        final String hdfsSuperuser = context.getOptions().getHdfsSuperuser();
        log.debug("Will fetch the files using the filter {} for the service {},",
                context.getClusterFileNameFilter(), context.getService().getName());
        // File.list returns null when the path is not a readable directory, which becomes an error
        // below; an empty array simply sends nothing.
        final String[] filesForTheCluster = storageDir.list(context.getClusterFileNameFilter());
        if (filesForTheCluster == null) {
            throw new IllegalStateException("Cannot list the storage directory " + storageDir);
        }
        // Files go one at a time; the first failure stops the loop, and files before it have
        // already been handed to the exporter.
        for (String localFilePath : filesForTheCluster) {
            log.debug("Sending file {} ", localFilePath);
            try {
                context.getSmallFilesExporter().send(new File(storageDir, localFilePath));
                log.info("Successfully sent " + localFilePath);
            } catch (Exception e) {
                String msg = "Failed to send local sdx details file - " + localFilePath;
                log.error(msg, e);
                throw new RuntimeException(msg, e);
            }
        }
    }

    /**
     * State is keyed by the service's cdx id alone.
     */
    private SdxExtractorState loadSdxExtractorState() {
        return context.getStateStore().load(SdxExtractorState.class,
                context.getService().getCdxId());
    }

    private void saveState(SdxExtractorState state) {
        context.getStateStore().save(state, context.getService().getCdxId());
    }
}
