/*
 * Spring condition that reads the same JNDI-bound CdhExtractorOptions as CdhCondition and matches
 * only when HDP extraction is enabled, so the two conditions never both match for one options
 * object.
 */
package com.wellerix.cdx.condition;

import com.wellerix.cdx.extractor.CdhExtractorOptions;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * HdpCondition matches when HDP extraction is enabled, i.e. for an HDP installation.
 */
public class HdpCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    try {
      InitialContext env = new InitialContext();
      CdhExtractorOptions cdhExtractorOptions = (CdhExtractorOptions)env.lookup("java:comp/env/cm/CdhExtractorOptions");
      return cdhExtractorOptions.getHdpExtractorOptions().isHdpEnabled();
    } catch (NamingException ne) {
      // A lookup failure aborts condition evaluation rather than returning false.
      throw new RuntimeException(ne);
    }
  }
}
