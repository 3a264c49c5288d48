// Stand-in for the maker's cdh-client ThrottlingLogger: an slf4j Logger that passes each message
// (by its text or format) on to the wrapped logger at most once per period and drops the repeats.
package com.wellerix.cmf.cdhclient.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;

public class ThrottlingLogger extends MarkerIgnoringBase {
  private final Logger delegate;
  private final long periodMillis;
  private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

  public ThrottlingLogger(Logger delegate, Duration period) {
    this.delegate = delegate;
    this.periodMillis = period.getMillis();
    this.name = delegate.getName();
  }

  private boolean shouldLog(String message) {
    String key = String.valueOf(message);
    long now = System.currentTimeMillis();
    Long last = lastLogged.get(key);
    if (last != null && now - last < periodMillis) {
      return false;
    }
    lastLogged.put(key, now);
    return true;
  }

  @Override
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  @Override
  public void trace(String msg) {
    if (shouldLog(msg)) {
      delegate.trace(msg);
    }
  }

  @Override
  public void trace(String format, Object arg) {
    if (shouldLog(format)) {
      delegate.trace(format, arg);
    }
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    if (shouldLog(format)) {
      delegate.trace(format, arg1, arg2);
    }
  }

  @Override
  public void trace(String format, Object... args) {
    if (shouldLog(format)) {
      delegate.trace(format, args);
    }
  }

  @Override
  public void trace(String msg, Throwable t) {
    if (shouldLog(msg)) {
      delegate.trace(msg, t);
    }
  }

  @Override
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public void debug(String msg) {
    if (shouldLog(msg)) {
      delegate.debug(msg);
    }
  }

  @Override
  public void debug(String format, Object arg) {
    if (shouldLog(format)) {
      delegate.debug(format, arg);
    }
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    if (shouldLog(format)) {
      delegate.debug(format, arg1, arg2);
    }
  }

  @Override
  public void debug(String format, Object... args) {
    if (shouldLog(format)) {
      delegate.debug(format, args);
    }
  }

  @Override
  public void debug(String msg, Throwable t) {
    if (shouldLog(msg)) {
      delegate.debug(msg, t);
    }
  }

  @Override
  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  @Override
  public void info(String msg) {
    if (shouldLog(msg)) {
      delegate.info(msg);
    }
  }

  @Override
  public void info(String format, Object arg) {
    if (shouldLog(format)) {
      delegate.info(format, arg);
    }
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    if (shouldLog(format)) {
      delegate.info(format, arg1, arg2);
    }
  }

  @Override
  public void info(String format, Object... args) {
    if (shouldLog(format)) {
      delegate.info(format, args);
    }
  }

  @Override
  public void info(String msg, Throwable t) {
    if (shouldLog(msg)) {
      delegate.info(msg, t);
    }
  }

  @Override
  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  @Override
  public void warn(String msg) {
    if (shouldLog(msg)) {
      delegate.warn(msg);
    }
  }

  @Override
  public void warn(String format, Object arg) {
    if (shouldLog(format)) {
      delegate.warn(format, arg);
    }
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    if (shouldLog(format)) {
      delegate.warn(format, arg1, arg2);
    }
  }

  @Override
  public void warn(String format, Object... args) {
    if (shouldLog(format)) {
      delegate.warn(format, args);
    }
  }

  @Override
  public void warn(String msg, Throwable t) {
    if (shouldLog(msg)) {
      delegate.warn(msg, t);
    }
  }

  @Override
  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }

  @Override
  public void error(String msg) {
    if (shouldLog(msg)) {
      delegate.error(msg);
    }
  }

  @Override
  public void error(String format, Object arg) {
    if (shouldLog(format)) {
      delegate.error(format, arg);
    }
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    if (shouldLog(format)) {
      delegate.error(format, arg1, arg2);
    }
  }

  @Override
  public void error(String format, Object... args) {
    if (shouldLog(format)) {
      delegate.error(format, args);
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    if (shouldLog(msg)) {
      delegate.error(msg, t);
    }
  }
}
