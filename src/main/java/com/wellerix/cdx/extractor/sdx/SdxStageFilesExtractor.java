/*
 * Moves sdx report archives from the configured HDFS staging path into the local storage
 * directory, where SdxExtractor later picks them up. runImpl loads or creates state, calls
 * fetchSmallFilesReports, then saves the finish time, and any throwable from those steps is
 * wrapped in a RuntimeException. Each file is copied to a suffixed local name, renamed atomically
 * to its final name, and only then deleted from HDFS.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.Instant;

@Slf4j
public class SdxStageFilesExtractor implements ServiceExtractionTask {
    /**
     * Appended to local names during download, so a partial file does not end in .zip and the
     * cluster filter in SdxExtractorContext ignores it.
     */
    private static final String IN_PROGRESS = "inProgresss";
    public static final String WILD_CARD = "*";
    /**
     * Size limit passed to loadFileLocally for each fetched file.
     */
    public static final int NO_SIZE_RESTRICATION = -1;

    private final SdxExtractorContext context;
    private String sdxDetailsHdfsPath;

    public SdxStageFilesExtractor(SdxExtractorContext context) {
        this.context = Preconditions.checkNotNull(context);
        this.sdxDetailsHdfsPath = context.getOptions().getHdfsTargetRootPathForSmallFiles();
    }

    @Override
    public SdxStageFileExtractorState run() {
        return runImpl(Instant.now());
    }

    @VisibleForTesting
    void fetchSmallFilesReports() {
        final File storageDir = new File(context.getOptions().getStorageDirectory());

        String hdfsSuperUser = context.getOptions().getHdfsSuperuser();

        // The glob carries no cluster id, so .zip reports for any cluster are fetched; the local
        // filter in SdxExtractorContext narrows them later.
        List<String> matchingFiles = HdfsFileSystemUtils.getMatchingFiles(context.getHadoopConf(),
                sdxDetailsHdfsPath, WILD_CARD + SdxExtractorContext.SMALL_FILES_EXTENSION, hdfsSuperUser);
        if (matchingFiles.isEmpty()) {
            String msg = String.format("There are no sdx details files to fetch from the path %s on the service %s in the cluster %s.", sdxDetailsHdfsPath, context.getService().getName(), context.getCluster().getName());
            log.info(msg);
        } else {
            String msg = String.format("Fetching %d files from the path %s on the service %s in the cluster %s.", matchingFiles.size(), sdxDetailsHdfsPath, context.getService().getName(), context.getCluster().getName());
            log.info(msg);
            for (String hdfsFilePath : matchingFiles) {
                // Only the last path segment is kept: for a/b/r_u1_2.zip the local files are
                // storageDir/r_u1_2.zip and that name plus the in-progress suffix.
                File localSmallFile = new File(storageDir, new File(hdfsFilePath).getName());
                File localSmallFileInProgress = new File(storageDir, new File(hdfsFilePath).getName() + IN_PROGRESS);
                HdfsFileSystemUtils.loadFileLocally(context.getHadoopConf(), hdfsFilePath,
                        localSmallFileInProgress.toString(), hdfsSuperUser,
                        NO_SIZE_RESTRICATION);
                log.debug("fetched file {}.", hdfsFilePath);
                try {
                    // ATOMIC_MOVE makes the .zip name appear in one step; where the file system
                    // cannot move atomically, Files.move throws an IOException and the partial
                    // file is deleted before rethrowing.
                    Files.move(localSmallFileInProgress.toPath(), localSmallFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    log.error("Error while creating the final file " + localSmallFileInProgress.toString(), e);
                    localSmallFileInProgress.delete();
                    throw new RuntimeException(e);
                }
                log.debug("Deleting sdx details file {} on the service {}.", hdfsFilePath, context.getService().getName());
                // HDFS deletion runs only after the local rename succeeded; a failed delete is
                // only logged, so the file stays in HDFS and matches again on the next run.
                if (!HdfsFileSystemUtils.deleteFile(context.getHadoopConf(), hdfsFilePath,
                        hdfsSuperUser))
                    log.error("Failed to remove " + hdfsFilePath + " from HDFS");
            }
            log.debug("Fetched {} files successfully.", matchingFiles.size());
        }
    }

    /**
     * Loaded with the class name as an extra key, unlike SdxExtractor's state, which uses the
     * service id alone.
     */
    private SdxStageFileExtractorState loadSdxExtractorState() {
        return context.getStateStore()
                .load(SdxStageFileExtractorState.class, context.getService().getCdxId(), SdxStageFileExtractorState.class.getName());
    }

    private void saveState(SdxStageFileExtractorState state) {
        context.getStateStore().save(state, context.getService().getCdxId(), SdxStageFileExtractorState.class.getName());
    }

    @VisibleForTesting
    SdxStageFileExtractorState runImpl(Instant now) {
        // Both calls run before the try, so errors from the state store or the exporter lookup
        // escape unwrapped.
        SdxStageFileExtractorState currentState = loadSdxExtractorState();
        String streamName = context.getSmallFilesExporter().getStreamName();

        log.debug("Started extraction of the staged sdx details from the service {} from the cluster {}.", context.getService().getName(), context.getCluster().getName());
        try {
            if (currentState == null) {
                currentState = new SdxStageFileExtractorState();
            }
            log.debug("Running extraction for the service {} from the cluster {}.", context.getService().getName(), context.getCluster().getName());

            fetchSmallFilesReports();
            // Finish time is saved only when every file was fetched; a failure part way leaves
            // earlier files moved locally and deleted from HDFS but the stored time unchanged.
            currentState.setLastFinishedTime(now.getMillis());
            saveState(currentState);
            log.debug("Completed extraction of the staged sdx details from the service {} from the cluster {}.", context.getService().getName(), context.getCluster().getName());
            return currentState;
        } catch (Throwable t) {
            String msg = String.format("Failed to extract sdx details from the service %s from the cluster %s.", context.getService().getName(), context.getCluster().getName());
            log.error(msg, t);
            throw new RuntimeException(msg, t);
        }
    }
}
