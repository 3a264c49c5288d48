package com.wellerix.cdx.extractor.spark;

import com.wellerix.cdx.extractor.AbstractExtractorState;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Transient;

/**
 * Stores extractor states for the {@link SafariSparkPoller}.
 * <p/>
 * NOT thread safe.
 */
public class SafariAnalysisPollerState extends AbstractExtractorState {

  /**
   * Safari state information of exported applications.
   */
  private Set<SafariAppState> lastExportedApps = new HashSet<>();

  // Lookup of lastExportedApps by application id, rebuilt by prepare().
  @Transient
  private Map<String, SafariAppState> cache;

  public Set<SafariAppState> getLastExportedApps() {
    return lastExportedApps;
  }

  public void setLastExportedApps(Set<SafariAppState> lastExportedApps) {
    Preconditions.checkNotNull(lastExportedApps);
    this.lastExportedApps = lastExportedApps;
    prepare();
  }

  /**
   * The cache stays null until prepare() runs, so lookups and additions throw a
   * NullPointerException before the apps are set; an unknown id returns null.
   */
  public SafariAppState getAppState(String appId) {
    return cache.get(appId);
  }

  /**
   * HashSet.add keeps an existing equal element, and equality is by appId only, so without the
   * removal the old state object would stay in the set.
   */
  public void addAppState(SafariAppState state) {
    cache.put(state.appId, state);
    // Replace any older state of the same app so the set matches the cache.
    lastExportedApps.remove(state);
    lastExportedApps.add(state);
  }

  public boolean isStateNotPresent(String applicationId) {
    return !cache.containsKey(applicationId);
  }

  enum SafariState {
    NEW_APP,
    SAFARI_NOT_ENABLED,
    SAFARI_ENABLED_ANALYSIS_NOT_COMPLETED,
    SAFARI_ENABLED_ANALYSIS_COMPLETED,
    SAFARI_ENABLED_ANALYSIS_COMPLETED_AND_PUBLISHED,
    SAFARI_ENABLED_ANALYSIS_COMPLETED_ERROR_PUBLISHING,
  }

  /**
   * Populates the internal lookup map for quicker retrieval of objects. Called when the apps are set
   * via the setter.
   */
  void prepare() {
    // Collectors.toMap throws on duplicate keys; the set cannot hold two states with the same
    // appId, so this build cannot hit that.
    cache = lastExportedApps.stream().collect(Collectors.toMap(SafariAppState::getAppId, Function.identity()));
  }

  public static class SafariAppState{
    private String appId;
    private SafariState safariState;
    private long stateCreationTime;

    public void setStateCreationTime(long stateCreationTime) {
      this.stateCreationTime = stateCreationTime;
    }

    public void setAppId(String appId) {
      this.appId = appId;
    }

    public void setSafariState(SafariState safariState) {
      this.safariState = safariState;
    }

    public String getAppId() {
      return appId;
    }

    public SafariState getSafariState() {
      return safariState;
    }

    public long getStateCreationTime() {
      return stateCreationTime;
    }

    /**
     * Equality and hash use appId only, so state and creation time never make two entries
     * distinct.
     */
    @Override
    public boolean equals(Object o){
      if(this == o){
        return true;
      }
      if (o == null || getClass() != o.getClass()) return false;

      SafariAppState that = (SafariAppState) o;
      return appId.equals(that.appId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(appId);
    }
  }
}
