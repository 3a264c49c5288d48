/*
 * Holds the poller's checkpoint between polls: the latest finish time reached and the ids of apps
 * already exported, which the next poll skips.
 */
package com.wellerix.cdx.extractor.yarn;

import com.wellerix.cdx.extractor.AbstractExtractorState;

import java.util.Set;

/**
 * State for the Yarn Application/Job poller
 */
public class YarnRMPollerState extends AbstractExtractorState {

	/**
	 * Defaults to 0; the poller sets it only to the max of itself and the new time, so it never
	 * moves back.
	 */
	private long lastFinishedTimeForApps;
	
	/**
	 * Null until set; the poller replaces the whole set each poll and keeps the old one when
	 * nothing was exported.
	 */
	private Set<String> lastFinishedAppIds;

	public Set<String> getLastFinishedAppIds() {
		return lastFinishedAppIds;
	}

	public void setLastFinishedAppIds(Set<String> lastFinishedAppIds) {
		this.lastFinishedAppIds = lastFinishedAppIds;
	}

	
	public long getLastFinishedTimeForApps() {
		return lastFinishedTimeForApps;
	}

	public void setLastFinishedTimeForApps(long lastFinishedTimeForApps) {
		this.lastFinishedTimeForApps = lastFinishedTimeForApps;
	}
}
