/*
 * Bundles the cluster, service, state store, options, small-files exporter and Hadoop
 * configuration that both sdx tasks read, plus a filename filter built once from the cluster's id.
 * ClusterFileFilter accepts names that end in .zip and contain that id wrapped in underscores.
 */
package com.wellerix.cdx.extractor.sdx;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cdx.extractor.ExtractorStateStore;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;

public class SdxExtractorContext {
    /**
     * Also used by SdxStageFilesExtractor to build the HDFS glob for the files it fetches.
     */
    static final String SMALL_FILES_EXTENSION = ".zip";

    private final Cluster cluster;
    private final Service service;
    private final ExtractorStateStore stateStore;
    private final CdhExtractorOptions options;
    private final CdxExporter<File> smallFilesExporter;
    private final HadoopConfiguration hadoopConf;
    private final FilenameFilter fileNameFilter;

    public SdxExtractorContext(Cluster cluster, Service service, ExtractorStateStore stateStore,
                        CdhExtractorOptions options, CdxExporter<File> smallFilesExporter,
                        HadoopConfiguration hadoopConf) {
        this.cluster = cluster;
        this.service = service;
        this.stateStore = stateStore;
        this.options = options;
        this.smallFilesExporter = smallFilesExporter;
        this.hadoopConf = hadoopConf;
        // Built from cluster.getCmUuid() at construction, so a null cluster fails here and the
        // filter stays fixed for this context.
        this.fileNameFilter = new ClusterFileFilter(cluster.getCmUuid());
    }

    public Service getService() {
        return service;
    }

    public Cluster getCluster() {
        return cluster;
    }

    ExtractorStateStore getStateStore() {
        return stateStore;
    }

    public CdhExtractorOptions getOptions() {
        return options;
    }

    public HadoopConfiguration getHadoopConf() {
        return hadoopConf;
    }

    public CdxExporter<File> getSmallFilesExporter() {
        return smallFilesExporter;
    }

    public FilenameFilter getClusterFileNameFilter() {
        return fileNameFilter;
    }

    /* This class implements a filter that checks that the smallfiles report name contains
     * the source cluster cmUuid. The file should have '.zip' extension to be considered for the
     * filter. The file should match following naming pattern,
     *  "xxxx_(clusterCmUuid)_xxxx.zip"
     */
    private class ClusterFileFilter implements FilenameFilter {
        private String cmUuidString;

        /**
         * Wrapping in underscores makes the id match only as a whole token: for id abc,
         * r_abc_1.zip passes but r_xabc_1.zip does not.
         */
        public ClusterFileFilter(String cmUuid) {
            // surround with "_"
            this.cmUuidString = "_" + cmUuid + "_";
        }

        @Override
        public boolean accept(File dir, String name) {
            // Null or empty names are rejected first; the extension test is case-sensitive, so a
            // name ending in .ZIP is skipped.
            return StringUtils.isNotEmpty(name)
                    && name.endsWith(SMALL_FILES_EXTENSION) && name.contains(cmUuidString);
        }

        @Override
        public String toString() {
            // Returns the wrapped id, which is what SdxExtractor's debug log prints for the
            // filter.
            return this.cmUuidString;
        }
    }
}
