/*
 * Static helpers for the extractor: choosing a CdhContext, parsing run ids, formatting service
 * identities, renaming executor threads and building an LRU map. Thread renaming depends on the
 * current thread's name already starting with the prefix that
 * EXTRACTOR_EXECUTOR_THREAD_NAME_FORMAT produces. The prefix is kept and the service identity and
 * an optional task name are appended, so repeated renames do not pile up.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  /**
   * Rename failures are logged through this logger, which limits how often they are logged.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(10));

  public static final String EXTRACTOR_EXECUTOR_THREAD_NAME_FORMAT = "[ExtractorServiceExecutor-%d]";

  @VisibleForTesting
  static final Pattern THREAD_NAME_PATTERN = Pattern.compile("(^\\[ExtractorServiceExecutor-\\d+\\])");
  private static final String ID_SEPARATOR = "##";

  public static CdhContext getCdhContext(CdhExtractorOptions options) {

    String testCdhContextClass = options.getTestCdhContextClass();
    // The named class needs a public constructor taking CdhExtractorOptions; any lookup or
    // construction failure is logged and rethrown unchecked.
    if (testCdhContextClass != null) {
      try {
        Class<?> cdhContext = Class.forName(testCdhContextClass);
        Constructor<?> ctor = cdhContext.getConstructor(CdhExtractorOptions.class);
        return (CdhContext) ctor.newInstance(options);
      } catch (Exception e) {
        LOG.error("Unable to create instance for Class " + testCdhContextClass, e);
        throw new RuntimeException(e);
      }
    }

    return CdhContext.getCurrentContext();
  }

  public static Long getExtractorRunIteration(String extractorRunId) {
    // For "run##7" this returns 7; with no separator the index is out of bounds, and a non-numeric
    // part throws NumberFormatException.
    return Long.parseLong(extractorRunId.split(ID_SEPARATOR)[1]);
  }

  public static String getServiceIdentity(ApiService service) {
    return getServiceIdentity(service.getClusterRef().getClusterName(), service.getName());
  }

  public static String getServiceIdentity(String clusterName, String serviceName) {
    // e.g. cluster "c1" and service "hdfs" give "c1::hdfs".
    return String.format("%s::%s", clusterName, serviceName);
  }

  public static void updateExtractionThreadName(String service) {
    updateExtractionThreadName(service, null);
  }

  public static void updateExtractionThreadName(ApiService service, String taskName) {
    updateExtractionThreadName(getServiceIdentity(service), taskName);
  }

  private static void updateExtractionThreadName(String service, String taskName) {
    try {
      // e.g. thread "[ExtractorServiceExecutor-2] old" with task "scan" becomes
      // "[ExtractorServiceExecutor-2] c1::hdfs - scan".
      String threadName = getExtractorThreadName(service);
      if (!StringUtils.isEmpty(taskName)) {
        threadName += " - " + taskName;
      }
      Thread.currentThread().setName(threadName);
    } catch (Exception e) {
      // A thread whose name lacks the executor prefix ends up here, and its name is left
      // unchanged.
      THROTTLING_LOGGER.info("Unable to update extractor thread name for {} - {}", service, taskName);
    }
  }

  private static String getExtractorThreadName(String serviceIdentity) {
    return getExtractorThreadNameBase() + " " + serviceIdentity;
  }

  private static String getExtractorThreadNameBase() {
    String fullName = Thread.currentThread().getName();
    Matcher matcher = THREAD_NAME_PATTERN.matcher(fullName);
    // Fails with IllegalArgumentException when the current name does not start with the executor
    // prefix.
    Preconditions.checkArgument(matcher.find(),
        String.format("Extractor executor thread %s has invalid name format", fullName));
    return matcher.group(1);
  }

  public static <K, V> Map<K, V> createLruCache(final int maxSize) {
    // Access order (true) makes reads refresh an entry's position, so the eldest entry is the
    // least recently used; the capacity maxSize*4/3 with load factor 0.75 lets maxSize entries fit
    // without a resize, e.g. 300 gives 400.
    return new LinkedHashMap<K, V>(maxSize*4/3, 0.75f, true) {

      @Override
      protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        // Checked after each insertion, so the map never holds more than maxSize entries.
        return size() > maxSize;
      }

    };
  }

}
