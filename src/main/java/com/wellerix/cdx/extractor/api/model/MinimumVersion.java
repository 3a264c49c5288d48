/*
 * Runtime annotation for methods that holds an integer minimum version.
 */
package com.wellerix.cdx.extractor.api.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents annotation for a minimum version.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MinimumVersion {
  /**
   * Runtime retention lets reflection read this value; it is 0 when not set.
   */
  int value() default 0;
}
