/*
 * Replaces every match of the given pattern in the text with a fixed mask string and returns the
 * result.
 */
package com.wellerix.cdx.extractor.util;

import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterUtil {

    final static String REPLACEMENT = "XXXXXXXX";

    @VisibleForTesting
    public static String maskText(String text, Pattern maskingPattern) {
        Matcher m = maskingPattern.matcher(text);
        return m.replaceAll(REPLACEMENT);
    }
}
