/*
 * Naming helpers shared by both record stores. getFilePrefix builds the cluster- or service-scoped
 * part of a file prefix, and getNewFile turns a prefix into an unused timestamped path in the
 * storage directory. makePrefixFilter picks out the files that belong to a prefix when a directory
 * is listed.
 */
package com.wellerix.cdx.client.impl.bulk.store;

import com.wellerix.cdx.client.ExporterConfig;
import com.wellerix.cdx.client.impl.bulk.CdxBulkExporter;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Paths;

import org.joda.time.Instant;

public class RecordStoreUtils {

    /**
     * Without a cluster id the result is clusters-<cmId>; with one it is
     * services-<serviceType>-<cmId>-<clusterId>-<serviceId>.
     */
    static String getFilePrefix(ExporterConfig configs) {
        if (configs.getClusterId() == null) {
            return String.format("clusters-%s", configs.getCmId());
        } else {
            return String.format("services-%s-%s-%s-%s",
                    configs.getServiceType(),
                    configs.getCmId(),
                    configs.getClusterId(),
                    configs.getServiceId());
        }
    }

    static File getNewFile(ExporterConfig configs, String filePrefix) {
        File file;
        // A name already taken in this millisecond waits for the next one, so no file is replaced.
        do {
            file = Paths.get(configs.getStorageDirectory(),
                    filePrefix + '-'
                            + CdxBulkExporter.FORMATTER.print(Instant.now().getMillis())).toFile();
        } while (file.exists());
        return file;
    }

    /**
     * Matches on the start of the name alone; the directory argument is not used.
     */
    static FilenameFilter makePrefixFilter(String filePrefix) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(filePrefix);
            }
        };
    }
}
