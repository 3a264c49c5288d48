package com.wellerix.cdx.extractor.util;

import com.wellerix.cdx.extractor.pushextractor.PushExtractorManager;

import org.springframework.context.annotation.Bean;

/**
 *  Abstract class that holds bean configuration shared by its subclasses.
 */
public abstract class BaseConfiguration {

  @Bean
  public PushExtractorManager pushExtractorManager() {
    return new PushExtractorManager();
  }
}
