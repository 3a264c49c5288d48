package com.wellerix.cdx.extractor.util;

import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class.
 */
public class S3Util {
    // Compute the prefix for files in S3.
    public static String getKeyPrefix(String streamName, String cdhVersion) {
        // All cm-snapshot are stored under clusters/
        // everything else is stored under
        // services/<cdhVersion>/<streamName>/
        if ( StringUtils.equals(streamName, "cm-snapshot")) {
            return  "clusters";
        }


        // Joined with the platform separator, so cdhVersion 5 and stream hive give services/5/hive
        // on Unix.
        return Paths.get("services", cdhVersion, streamName).toString();
    }
}
