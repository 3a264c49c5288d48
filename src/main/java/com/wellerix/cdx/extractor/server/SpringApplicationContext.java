/*
 * Keeps the ApplicationContext that Spring hands to this bean in a static field, so the context
 * set most recently is held class-wide.
 */
package com.wellerix.cdx.extractor.server;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringApplicationContext implements ApplicationContextAware {
  private static ApplicationContext CONTEXT;

  @Override
  public void setApplicationContext(ApplicationContext context) throws BeansException {
    CONTEXT = context;
  }
}
