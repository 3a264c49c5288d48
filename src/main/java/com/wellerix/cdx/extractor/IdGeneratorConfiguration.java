/*
 * Registers the five ID generator objects as Spring beans, each built with its no-argument
 * constructor. Because these are @Bean methods in a @Configuration class, each generator is a
 * singleton by default, so every component injecting one shares the same instance.
 */
package com.wellerix.cdx.extractor;

import com.wellerix.cdx.extractor.hive.HiveIdGenerator;
import com.wellerix.cdx.extractor.oozie.OozieIdGenerator;
import com.wellerix.cdx.extractor.pushextractor.QueryIdGenerator;
import com.wellerix.cdx.extractor.util.ClusterIdGenerator;
import com.wellerix.cdx.extractor.util.MRIdGenerator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IdGeneratorConfiguration {

  @Bean
  public MRIdGenerator mrIdGenerator() {
    return new MRIdGenerator();
  }

  @Bean
  public OozieIdGenerator oozieIdGenerator() {
    return new OozieIdGenerator();
  }

  @Bean public ClusterIdGenerator clusterIdGenerator() { return new ClusterIdGenerator(); }

  @Bean public QueryIdGenerator queryIdGenerator() { return new QueryIdGenerator(); }

  @Bean public HiveIdGenerator hiveIdGenerator() { return new HiveIdGenerator(); }

}
