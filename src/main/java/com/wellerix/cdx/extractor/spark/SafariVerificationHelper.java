/*
 * Answers two questions about a Spark application from files kept under the context's event log
 * directory on HDFS, and copies that application's analysis output to a local directory.
 * isSafariEnabledApplication checks for a file named with the ".des_events_" prefix and the
 * application id, isSafariAnalyisCompleted checks for a ".DES_SUCCESS" marker under
 * ".des_analysis/<appId>", and fetchAnalysisFiles copies the ".des_analysis/<appId>" tree. Every
 * HDFS call goes through HdfsFileSystemUtils with the context's Hadoop configuration and the
 * configured HDFS superuser.
 */
package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.util.HdfsFileSystemUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafariVerificationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SafariVerificationHelper.class);
    private final SparkExtractorContext context;

    public SafariVerificationHelper(SparkExtractorContext context) {
        this.context = context;
    }

    public boolean isSafariEnabledApplication(String appId) {

        // File only joins the path here; getName() yields ".des_events_<appId>", and the appended
        // "*" lets a file with any suffix after that name match.
        File desFileOnHDFS = new File(context.getEventLogDir(), String.format(".des_events_%s",appId));
        List<String> desEventLogList = HdfsFileSystemUtils.getMatchingFiles(
                context.getHadoopConf(), context.getEventLogDir(), desFileOnHDFS.getName()+"*", context.getOptions().getHdfsSuperuser());
        // A null and an empty result both count as not enabled; when several files match, only the
        // first is logged.
        if(desEventLogList == null || desEventLogList.isEmpty()) {
            LOG.debug("Did not find any safari event logs for {}.",appId);
            return false;
        } else {
            LOG.info("Found the des file {} for the application {}.", desEventLogList.get(0),appId);
            return true;
        }
    }

    public boolean isSafariAnalyisCompleted(String appId) {

        // getParent() is the per-application ".des_analysis/<appId>" directory and getName() is
        // ".DES_SUCCESS", so the search pattern is ".DES_SUCCESS*" inside that directory.
        File desFileOnHDFS = new File(context.getEventLogDir(), String.format(".des_analysis/%s/.DES_SUCCESS",appId));

        List<String> desEventLogList = null;
        try {
            desEventLogList = HdfsFileSystemUtils.getMatchingFiles(
                context.getHadoopConf(), desFileOnHDFS.getParent(), desFileOnHDFS.getName()+"*", context.getOptions().getHdfsSuperuser());
        } catch (RuntimeException e) {
            // The analysis folder of the app does not exist before its analysis starts.
            if (!(Throwables.getRootCause(e) instanceof FileNotFoundException)) {
                // Only a FileNotFoundException root cause is absorbed; the list then stays null,
                // so the method reports the analysis as not completed instead of failing.
                throw e;
            }
        }
        if(desEventLogList == null || desEventLogList.isEmpty()) {
            LOG.info("Did not find any safari event logs for {}.",appId);
            return false;
        } else {
            LOG.info("Found the des analysis SUCCESS marker file for the application {}.",appId);
            return true;
        }
    }

    public void fetchAnalysisFiles(String appId, File localtargetDirectory) {

        Preconditions.checkArgument(!StringUtils.isEmpty(appId));
        Preconditions.checkNotNull(localtargetDirectory);
        File desAnalysisRootDirectoryOnHDFS = new File(context.getEventLogDir(), String.format(".des_analysis/%s",appId));
        LOG.debug("Fetching directory {} to {}.", desAnalysisRootDirectoryOnHDFS, localtargetDirectory.toString());

        // An existing directory is reused without clearing it, so files left from an earlier fetch
        // stay beside the newly copied ones.
        if(localtargetDirectory.exists()) {
            if (localtargetDirectory.isFile()){
                String msg = String.format("There is a file with the name %s. It should be a directory instead.",localtargetDirectory.toString());
                LOG.error(msg);
                throw new RuntimeException(msg);
            }
            LOG.debug("There is a directory {} is already existing", localtargetDirectory.toString());
        } else {
            LOG.debug("There is no directory {}. It will be created", localtargetDirectory.toString());
            // mkdirs also creates missing parent directories; a false return stops the fetch
            // before any HDFS copy starts.
            if (localtargetDirectory.mkdirs()) {
                LOG.debug("Created the directory {} successfully.", localtargetDirectory.toString());
            } else {
                String msg = String.format("Error encountered in creating the directory %s.",localtargetDirectory.toString());
                LOG.error(msg);
                throw new RuntimeException(msg);
            }
        }

        HdfsFileSystemUtils.loadDirRecursivelyLocally(context.getHadoopConf(), desAnalysisRootDirectoryOnHDFS.toString(), localtargetDirectory.toString(),context.getOptions().getHdfsSuperuser());

        LOG.info("Fetched analysis files for the application {} in the service {}.",appId,context.getServiceName());
    }
}
