/*
 * Spring condition that looks up the shared CdhExtractorOptions in JNDI under
 * java:comp/env/cm/CdhExtractorOptions and matches only when HDP extraction is disabled, the exact
 * negation of HdpCondition.
 */
package com.wellerix.cdx.condition;

import com.wellerix.cdx.extractor.CdhExtractorOptions;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * CdhCondition matches when HDP extraction is not enabled, i.e. for a non HDP installation.
 */
public class CdhCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    try {
      InitialContext env = new InitialContext();
      CdhExtractorOptions cdhExtractorOptions = (CdhExtractorOptions)env.lookup("java:comp/env/cm/CdhExtractorOptions");
      return !cdhExtractorOptions.getHdpExtractorOptions().isHdpEnabled();
    } catch (NamingException ne) {
      // A missing JNDI binding is not a non-match: condition evaluation fails with an unchecked
      // exception.
      throw new RuntimeException(ne);
    }
  }
}
