/*
 * Returns an immutable empty set for null input, and otherwise the given collection itself.
 */
package com.wellerix.cdx.extractor.util;

import java.util.Collection;
import java.util.Collections;

/**
 * Utility class.
 */
public class Utils {
    public static <T> Collection<T> nullToEmptyCollection(Collection<T> in) {
        return in == null ? Collections.emptySet() : in;
    }
}
