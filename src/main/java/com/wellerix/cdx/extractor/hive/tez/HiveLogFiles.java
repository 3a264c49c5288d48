package com.wellerix.cdx.extractor.hive.tez;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.hooks.proto.HiveHookEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent one or more paths of Hive logs as associated with a completed query.
 */
public class HiveLogFiles {
  /**
   * Tracks the hook events collected for one Hive query until both its QUERY_SUBMITTED and
   * QUERY_COMPLETED events have been seen.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HiveLogFiles.class);
  // If true, the paths of the completed application are available.
  private boolean ready;
  private String queryDataDir;
  private final String hiveHistoryDir;
  private final String queryDataSubDir;
  
  private final String queryId;
  private String querySubmittedFile = null;
  private String queryCompletedFile = null;
  
  /**
   * Maps a source file path to the events read from it, kept in arrival order so they can be
   * rewritten in the same order.
   */
  private Map<String, List<HiveHookEvents.HiveHookEventProto>> fileToProtos = new HashMap<>();
  
  
  public HiveLogFiles(String hiveHistoryDir, String queryDataSubDir, String filePath, String queryId, HivePollerState state) {
    this.queryId = queryId;
    ready = false;
    
    // The scan directory comes from the last saved offset, so the query dir points into the
    // partition being scanned.
    QueryDataFileScanner.QueryDataOffset offset = QueryDataFileScanner.toQueryDataOffset(state.getLastOffset());
    this.hiveHistoryDir = hiveHistoryDir;
    this.queryDataSubDir = queryDataSubDir;
    
    // Only the last path segment of filePath is used, including its leading slash. For example,
    // "/x/y/f1" with scan dir "d" gives hiveHistoryDir/query_data/d/f1. A filePath with no "/"
    // makes substring(-1) throw.
    queryDataDir = Paths.get(this.hiveHistoryDir, this.queryDataSubDir, offset.scanDir, filePath.substring(filePath.lastIndexOf("/"))).toString();
  }
  
  public String getQueryDir() {
    return queryDataDir;
  }
  
  /**
   * Return the id of the query associated with these logs.
   */
  public String getQueryId() {
    return queryId;
  }
  
  /**
   * Return true if at least one of the file locations is valid.
   */
  public boolean hasFiles() {
    return queryDataDir != null;
  }
  
  /**
   * Return true if all files are accessible now and it is safe to read from them.
   */
  public boolean isReady() {
    return ready;
  }
  
  public void setReady(boolean ready) {
    this.ready = ready;
  }
  
  public String getQuerySubmittedFile() {
    return querySubmittedFile;
  }
  
  public  void setQuerySubmittedFile(String querySubmittedFile) {
    this.querySubmittedFile = querySubmittedFile;
  }
  
  public String getQueryCompletedFile() {
    return queryCompletedFile;
  }
  
  public void setQueryCompletedFile(String queryCompletedFile) {
    this.queryCompletedFile = queryCompletedFile;
  }
  
  
  /**
   * A query can be exported only after both its submitted and completed events have been recorded.
   */
  public boolean isComplete() {
    return queryCompletedFile != null && querySubmittedFile != null;
  }
  
  /**
   * True when both events came from the same file. This is false until isComplete() is true.
   */
  public boolean areQueryEventFilesTheSame() {
    return isComplete() && queryCompletedFile.equals(querySubmittedFile);
  }
  
  public void addEventProto(String fileName, HiveHookEvents.HiveHookEventProto eventProto) {
    List<HiveHookEvents.HiveHookEventProto> eventProtoList = fileToProtos.computeIfAbsent(fileName, k -> new ArrayList<>());
    eventProtoList.add(eventProto);
  }
  
  public Map<String, List<HiveHookEvents.HiveHookEventProto>> getFileToProtos() {
    // This is a read-only view of the map. The lists inside it are not wrapped and still change as
    // events are added.
    return Collections.unmodifiableMap(fileToProtos);
  }
}
