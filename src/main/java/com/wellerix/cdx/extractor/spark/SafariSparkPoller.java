package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.ServiceExtractionTask;
import com.wellerix.cdx.extractor.model.TelemetryPublisherCountersMap;
import com.wellerix.cdx.extractor.util.ExtractorUtil;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.version.VersionString;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  SafariSparkPoller is new addition to current spark poller mechanism which helps in polling for the 'safari' feature with respect to spark applications.
 *  There are 2 requirements which are being handled in this class.
 *  <br> 1> Discover the spark applications from the spark history service and record it in their respective states.
 *  <br> 2> Do verification on safari capabilities (e.g Is safari enabled for a spark application. Is safari analysis completed ) for these apps through out the states and publish the
 *  analysis if needed.
 *
 */
public class SafariSparkPoller implements ServiceExtractionTask {

    private static final Logger LOG = LoggerFactory.getLogger(SafariSparkPoller.class);
    private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    private static final VersionString MIN_CDH_VERSION_SUPPORTED = VersionString.of("6.0");

    private static final int DES_WAIT_TIME_IN_SECONDS = 30;
    private static final String IN_PROGRESS_EVENTS = ".in_progress_events";

    public static final String SAFARI_SUFFIX ="safari";
    private static final String MANIFEST_FILE_NAME = "safariManifestFile";

    public static final String SPARK_SERVICE_NAME = "sparkServiceName";
    public static final String SPARK_APPLICATION_ID = "applicationId";

    public static final String COMPLETED = "completed";
    private static TelemetryPublisherCountersMap tpCounters = TelemetryPublisherCountersMap.getInstance();

    /**
     * Date format used in query parameters for Spark History Server. We explicitly set GMT in the date to avoid any
     * issues with daylight saving.
     */
    @VisibleForTesting
    static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'");

    static {
        // A zero-offset calendar makes the formatted time actually be GMT. Otherwise the default
        // zone would be formatted but still labelled with the literal 'GMT'.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        DATE_FORMATTER.setCalendar(cal);
    }
    //Used to store the safari analysis temp files
    private static final String SUB_DIR = "safariSparkPoller/";

    private final SparkExtractorContext context;
    private final SafariVerificationHelper safariVerificationHelper;

    public SafariSparkPoller(SparkExtractorContext context, SafariVerificationHelper safariVerificationHelper) {
        this.context = Preconditions.checkNotNull(context);
        this.safariVerificationHelper = safariVerificationHelper;
    }

    /**
     * Get the start time for the poller. The start time is the earlier of the last finish time and the end time
     * minus the lookback period. The maximum lookback period is used if last finish time is too far ago.
     */
    @VisibleForTesting
    Instant getStartTimeForPoller(SafariAnalysisPollerState state, Instant endTime) {
        // Worked example with lookback 1h and max lookback 24h, endTime 10:00. If the last finish
        // was 09:30, the result is min(09:00, max(10:00 yesterday, 09:30)) = 09:00. If it was two
        // days ago, the result is 10:00 yesterday. The result is never later than endTime minus
        // the lookback period.
        Instant maxLookbackTime = endTime.minus(context.getOptions().getShsPollerMaxLookbackPeriod());
        Instant lookbackTime = endTime.minus(context.getOptions().getShsPollerLookbackPeriod());

        long ret = Math.min(lookbackTime.getMillis(), Math.max(maxLookbackTime.getMillis(), state.getLastFinishedTime()));
        return new Instant(ret);
    }

    @Override
    public SafariAnalysisPollerState run() {
        return runImpl(Instant.now());
    }

    @VisibleForTesting
    SafariAnalysisPollerState runImpl(Instant currTime) {

        SafariAnalysisPollerState currentState = loadState();
        SparkHistoryClient shsClient = null;
        try {
            /*
                 [1] Get the spark applications from the SHS service.
                 [2] Check if there are any new applications that are not present in local state.
                 [3] Record these new applications by creating a new application state.
                     Pick all the spark applications from the local state whose safari analysis needs to be verified
                 [4] Publish the safari analysis to the WXM
                     4.1)> Compress these files into tarball.
                     4.2)> Send these tarballs to the WXM.
                           Before we send the tarball to WXM, we check the size of the tar ball so that we do not exceed WXM limits.
                           If it exceeds, we will not publish the file to WXM.
                 [5] Remove old app states from the poller state.
             */

            shsClient = createShsClient();
            // Order matters. New apps are recorded before verification so they are checked in the
            // same run. Publishing happens before the retention pass, whose saveState also
            // persists the states set while publishing.
            List<SparkApplication> sparkApplications = fetchNewSparkApplications(currentState, currTime, shsClient);
            LOG.info("There are {} spark applications received from Spark History Server for spark service {}.", sparkApplications.size(), context.getService().getName());
            long newSparkApplicationsCount = processNewSparkApplications(currentState, sparkApplications);
            LOG.info("There are {} new spark applications that are not in local state.", newSparkApplicationsCount);
            List<SafariAnalysisPollerState.SafariAppState> appsWithSafariAnalysisCompleted = getSafariAnalysisCompletedApplications(currentState);
            publishAnalysisFilestoWXM(appsWithSafariAnalysisCompleted);
            deleteFilesOlderThanStateRetentionPeriod(currentState);
        } finally {
            /*
             *  Shutdown the exporter, waiting at most the configured shutdown period.
             */
            context.getEventLogExporter().close(context.getOptions().getExporterShutdownSeconds(), TimeUnit.SECONDS);
            // Stays null if createShsClient throws, so there is nothing to close.
            if (shsClient != null) {
                closeClient(shsClient);
            }
        }
        return currentState;
    }

    /**
     * Removes the app states which are older than the state retention period from the poller state
     * and saves the state.
     */
    @VisibleForTesting
    void deleteFilesOlderThanStateRetentionPeriod(SafariAnalysisPollerState currentState) {

        Set<SafariAnalysisPollerState.SafariAppState> lastExportedApps =  currentState.getLastExportedApps();
        Iterator<SafariAnalysisPollerState.SafariAppState> appStateIterator = lastExportedApps.iterator();
        long now = System.currentTimeMillis();

        while(appStateIterator.hasNext()) {
            SafariAnalysisPollerState.SafariAppState safariAppState = appStateIterator.next();
            // Compares a millisecond difference, so the retention period is read in milliseconds.
            // Apps are dropped whatever their safari state is.
            if( (now - safariAppState.getStateCreationTime()) > context.getOptions().getSafariStateRetentionPeriod() ) {
                // Removing through the iterator avoids ConcurrentModificationException on the
                // state's set.
                appStateIterator.remove();
                if (LOG.isDebugEnabled()) {
                    LOG.info("Deleting the app state for {} with creation time of {}  from safari poller state.", safariAppState.getAppId(), safariAppState.getStateCreationTime());
                }
            }
        }
        saveState(currentState);
    }

    private void publishAnalysisFilestoWXM(List<SafariAnalysisPollerState.SafariAppState> appsWithSafariAnalysisCompleted ){

        if (appsWithSafariAnalysisCompleted.isEmpty()) {
            LOG.info("There are no spark applications that have safari analysis completed on them.");
        } else {
            LOG.info("There are {} spark applications with safari analysis completed on them.", appsWithSafariAnalysisCompleted.size());
            for (SafariAnalysisPollerState.SafariAppState safariAppState : appsWithSafariAnalysisCompleted) {
                publishAnalysisFiles(safariAppState);
            }
        }
    }

    private void publishAnalysisFiles(SafariAnalysisPollerState.SafariAppState safariAppState) {
        File localSparkPollerRootDir= new File(context.getOptions().getStorageDirectory(), SUB_DIR);
        try {
            // Each app gets its own directory, "desAnalysis_<appId>", under the storage
            // directory's safariSparkPoller/ subdirectory.
            File localRootDirForTheApp = new File(localSparkPollerRootDir, "desAnalysis_"+safariAppState.getAppId());
            // fetchAnalysisFiles creates the directory that the manifest is then written into. The
            // manifest must exist before archiving to be part of the tarball.
            safariVerificationHelper.fetchAnalysisFiles(safariAppState.getAppId(), localRootDirForTheApp);
            generateManifestFile(safariAppState,localRootDirForTheApp);
            File tarballFile =  generateArchiveAndReturnArchiveFile(safariAppState, localRootDirForTheApp);
            publishTarBallToWXM(safariAppState, tarballFile);
        } catch(Throwable t) {
            // publishTarBallToWXM changes the state after publishing.
            safariAppState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED_ERROR_PUBLISHING);
            LOG.error(String.format("Error encountered in processing the spark application %s with creation time %s for the service %s. Will continue with the rest of the applications.",
                    safariAppState.getAppId(),
                    safariAppState.getStateCreationTime(),
                    context.getServiceName()), t);
        }
    }

    private void publishTarBallToWXM(SafariAnalysisPollerState.SafariAppState safariAppState, File tarballFile) {

        LOG.info("Publishing the tarball for the application {} for the service {} to WXM.",safariAppState.getAppId(),context.getServiceName());
        if (isFileSizeWithInTheWXMRange(tarballFile)) {
            context.getEventLogExporter().send(tarballFile);
            LOG.info("Published the tarball for the application {} for the service {} to WXM.",safariAppState.getAppId(),context.getServiceName());
        } else {
            LOG.warn("Skipped publishing the tarball for the application {} for serice {} to WXM as the tar ball is too large to publish to WXM.",safariAppState.getAppId(),context.getServiceName());
        }

        // This is also reached when the size check skips sending, so a skipped tarball is marked
        // published too. It is not reached when send throws.
        safariAppState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED_AND_PUBLISHED);
    }

    private boolean isFileSizeWithInTheWXMRange(File tarballFile) {
        File tempFile= new File(tarballFile.toString());
        // The limit of the Spark files sent on this stream; zero or less means no limit.
        long maxSize = context.getOptions().getMaxAllowedSizeForSparkJobs();
        return (maxSize <= 0 || tempFile.length() <= maxSize);
    }

    private File generateArchiveAndReturnArchiveFile(SafariAnalysisPollerState.SafariAppState safariAppState, File localRootDirForApp) {
        try {
            File tarball = ExtractorUtil.compressAndDeleteDir(localRootDirForApp);
            if (LOG.isDebugEnabled()) {
                LOG.debug("generated the manifest file for the app {} with size {}.", tarball.getName(), tarball.length());
            }
            return tarball;
        } catch (IOException e) {
            LOG.error("Failed in generating the manifest file for the application {} in the service {}.", safariAppState.getAppId(), context.getServiceName(),  e);
            // Rethrown unchecked so the caller's catch marks the app with the publishing-error
            // state.
            throw new RuntimeException(e);
        }
    }

    private void generateManifestFile(SafariAnalysisPollerState.SafariAppState safariAppState, File localRootDirForApp) throws IOException {

        // Creating the manifest file within localRootDirForApp directory.
        FileOutputStream fileOutputStream = new FileOutputStream(new File(localRootDirForApp, MANIFEST_FILE_NAME));

        StringBuilder sb = new StringBuilder();

        // Produces two "key = value" lines, for example "sparkServiceName = <cdx id>" and
        // "applicationId = <app id>". getBytes uses the platform default charset.
        sb.append(SPARK_SERVICE_NAME).append(" = ").append(context.getService().getCdxId()).append(System.lineSeparator());
        sb.append(SPARK_APPLICATION_ID).append(" = ").append(safariAppState.getAppId()).append(System.lineSeparator());

        try {
            fileOutputStream.write(sb.toString().getBytes());
        } finally {
            fileOutputStream.close();
        }

        LOG.info("generated the manifest file for the app {} in the service {}.",safariAppState.getAppId(), context.getServiceName());
    }

    /**
     * This method does operations (get the list of the safari analysis completed applications and also to verify the safari status for the applications.)
     * 1) Get the spark applications where the safari status needs to be verified (Applications where state could be new and state is safari not completed for an application)
     * 2) Do verification tasks (if it is a safari application and what is the current state of the analysis)
     * 3) Store the safari status in the states for the applications
     * 4) return the list of the verified spark applications where safari analysis is completed.
     *
     */
    @VisibleForTesting
    List<SafariAnalysisPollerState.SafariAppState> getSafariAnalysisCompletedApplications(SafariAnalysisPollerState currentState) {
        // resolveSafariStatus changes states in place. The saveState below therefore persists
        // every resolved state, including apps that end as not enabled or not completed and are
        // not returned. Only apps that were NEW_APP or not completed when this call started can be
        // returned.
        List<SafariAnalysisPollerState.SafariAppState>  sparkApplicationsWithAnalysisCompleted =
                currentState.getLastExportedApps()
                        .stream()
                        .filter(appState -> neeedsVerificationForSafariEnabledOrNot(appState))
                        .map(appState -> resolveSafariStatus(appState))
                        .filter(appState -> isSafariAnalyisCompleted(appState))
                        .collect(Collectors.toList());
        LOG.info("There are a total of {} spark applications that need safari status verifications", sparkApplicationsWithAnalysisCompleted.size());
        saveState(currentState);
        return sparkApplicationsWithAnalysisCompleted;
    }

    public boolean isSafariAnalyisCompleted(SafariAnalysisPollerState.SafariAppState appState) {
        // Apps in the publishing-error state count as completed here, but they never get past the
        // first filter in getSafariAnalysisCompletedApplications.
        return  (appState.getSafariState() == SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED
                || appState.getSafariState() == SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED_ERROR_PUBLISHING);
    }

    private SafariAnalysisPollerState.SafariAppState resolveSafariStatus(SafariAnalysisPollerState.SafariAppState appState) {
        switch (appState.getSafariState()) {
            case NEW_APP:
                // A new app takes two checks: first whether safari is enabled, then whether the
                // analysis finished.
                if(safariVerificationHelper.isSafariEnabledApplication(appState.getAppId())) {
                    if(safariVerificationHelper.isSafariAnalyisCompleted(appState.getAppId())) {
                        appState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED);
                    } else {
                        appState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_NOT_COMPLETED);
                    }
                } else {
                    if (LOG.isDebugEnabled())
                    LOG.debug("Safari is not enabled for the application {}.",appState.getAppId());
                    appState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_NOT_ENABLED);
                }
                break;
            case SAFARI_ENABLED_ANALYSIS_NOT_COMPLETED:
                // Stays not completed until the success marker is found on a later run.
                if(safariVerificationHelper.isSafariAnalyisCompleted(appState.getAppId())) {
                    appState.setSafariState(SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_COMPLETED);
                }
                break;
            case SAFARI_NOT_ENABLED:
            case SAFARI_ENABLED_ANALYSIS_COMPLETED:
            case SAFARI_ENABLED_ANALYSIS_COMPLETED_AND_PUBLISHED:
                break;
            // SAFARI_ENABLED_ANALYSIS_COMPLETED_ERROR_PUBLISHING lands here. The filter used in
            // getSafariAnalysisCompletedApplications passes only NEW_APP and not-completed states.
            default:
                LOG.warn("Received unknown safari state {} for the application {}.", appState.getSafariState().name(), appState.getAppId());
                break;
        }
        return appState;
    }

    private boolean neeedsVerificationForSafariEnabledOrNot(SafariAnalysisPollerState.SafariAppState currentState) {
        boolean needsVerification = (currentState.getSafariState() == SafariAnalysisPollerState.SafariState.NEW_APP
                || currentState.getSafariState() == SafariAnalysisPollerState.SafariState.SAFARI_ENABLED_ANALYSIS_NOT_COMPLETED);
        if (LOG.isDebugEnabled()) {
            LOG.debug("The application {} needs safari verfication: {}", currentState.getAppId(), needsVerification);
        }
        return needsVerification;
    }

    /**
     * This method does 2 operations ( verify if there are new apps and add these apps safari local state and store the states)
     * 1) If there are any new applications from the Spark History Server, which are not there in current state store records, add them into the state.
     * 2) save the changed state and return the number of new spark applications that are added into the state.
     *
     */
    @VisibleForTesting
    long processNewSparkApplications(SafariAnalysisPollerState currentState, List<SparkApplication> sparkApplications){
        long newSparkApplicationsCount = 0;
        if (sparkApplications.size() == 0) {
            LOG.info("There are no new spark applications received from Spark History service.");
        } else {
            // count() is what drives the stream, and addAppState runs as a side effect in map. The
            // filter keeps the size unknown, so count() must traverse every element and run the
            // map stages.
            newSparkApplicationsCount =  sparkApplications.stream()
                    .filter(app -> currentState.isStateNotPresent(app.id))
                    .map(app -> createNewApplicationState(app))
                    .map(appState -> { currentState.addAppState(appState);
                            return appState;
                    })
                    .count();
        }
        // State is saved even when no applications were received.
        saveState(currentState);
        return newSparkApplicationsCount;
    }

    @VisibleForTesting
    List<SparkApplication> fetchNewSparkApplications(SafariAnalysisPollerState currentState,  Instant currTime, SparkHistoryClient shsClient) {
        Preconditions.checkNotNull(shsClient);
        Instant startTime = getStartTimeForPoller(currentState, currTime);
        VersionString clusterVersion = VersionString.of(context.getCdhVersion());
        List<SparkApplication> apps;
        // CDH 6.0 and later always query by end time. Older clusters decide by Spark line and
        // version. Spark 2.0 and 2.1 use getApplications only when the option allows it, and
        // otherwise return an empty list.
        if (clusterVersion.compareTo(MIN_CDH_VERSION_SUPPORTED) >= 0) {
            apps = shsClient.getApplicationsByEndTime(COMPLETED, DATE_FORMATTER.format(startTime.toDate()));
        } else if (context.isSpark1()) {
            apps = shsClient.getApplications(COMPLETED, DATE_FORMATTER.format(startTime.toDate()));
        } else {
            String sparkVersion = shsClient.getSparkVersion().spark;
            if (sparkVersion.startsWith("2.0.") ||
                    sparkVersion.startsWith("2.1.")) {
                if (context.getOptions().isSparkBefore2_2Supported()) {
                    apps = shsClient.getApplications(COMPLETED, DATE_FORMATTER.format(startTime.toDate()));
                } else {
                    apps = Lists.newArrayList();
                    THROTTLED_LOG.info("Ignoring Spark applications because version {} is below 2.2", sparkVersion);
                }

            } else {
                apps = shsClient.getApplicationsByEndTime(COMPLETED, DATE_FORMATTER.format(startTime.toDate()));
            }
        }

        return apps;
    }

    private SafariAnalysisPollerState.SafariAppState createNewApplicationState(SparkApplication app) {


        SafariAnalysisPollerState.SafariAppState appState = new SafariAnalysisPollerState.SafariAppState();
        appState.setAppId(app.id);
        appState.setStateCreationTime(Instant.now().getMillis());
        // NEW_APP makes the next verification pass pick this app up.
        appState.setSafariState(SafariAnalysisPollerState.SafariState.NEW_APP);
        appState.setStateCreationTime(System.currentTimeMillis());
        LOG.info("Noticed a new application with id {}.", app.id);
        return appState;
    }

    @VisibleForTesting
    SafariAnalysisPollerState loadState() {
        // The key is the service's CDX id with "safari" appended. It must match the key used in
        // saveState.
        SafariAnalysisPollerState safariAnalysisState = context.getStateStore().load(SafariAnalysisPollerState.class, context.getService().getCdxId() + SAFARI_SUFFIX);
        if (safariAnalysisState == null) {
            LOG.info("There is no state for safari analysis. Creating new empty state object");
            safariAnalysisState = new SafariAnalysisPollerState();
        } else {
            LOG.debug("Using the state from state store.");
        }

        // prepare runs both on a loaded state and on a fresh empty one.
        safariAnalysisState.prepare();
        return safariAnalysisState;
    }

    @VisibleForTesting
    void saveState(SafariAnalysisPollerState state) {
        // Same key as loadState, so the next run reads what is written here.
        context.getStateStore().save(state, context.getService().getCdxId() + SAFARI_SUFFIX);
    }

    private @VisibleForTesting SparkHistoryClient createShsClient() {
        return ExtractorUtil.createClient(SparkHistoryClient.class, context.getShsUrl(),
                true, context.isSecure(), context.isSslEnabled(),
                context.getTrustManagerProvider());
    }

    @VisibleForTesting
    void closeClient(SparkHistoryClient client) {
        ClientConfiguration config = WebClient.getConfig(client);
        HTTPConduit conduit = (HTTPConduit) config.getHttpConduit();
        if (conduit == null) {
            throw new IllegalArgumentException("Client is not using the HTTP transport");
        }
        conduit.close();
    }
}
