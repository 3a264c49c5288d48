package com.wellerix.cdx.extractor.hive.tez;

import java.util.ArrayList;
import java.util.List;

/**
 * The history files of one Tez application: its app_data file and the dag_data files of its
 * finished DAGs, gathered from the manifest entries.
 */
public class TezLogFiles {

  private final String appId;
  private String appFile;
  private final List<String> dagFiles = new ArrayList<>();

  public TezLogFiles(String appId) {
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }

  public String getAppFile() {
    return appFile;
  }

  public void setAppFile(String appFile) {
    this.appFile = appFile;
  }

  public List<String> getDagFiles() {
    return dagFiles;
  }

  public void addDagFile(String dagFile) {
    dagFiles.add(dagFile);
  }

  public boolean hasFiles() {
    return appFile != null && !dagFiles.isEmpty();
  }

  /**
   * Tez names the manifest file after the app attempt, as the app file, in the dag_meta folder.
   */
  public String extractManifestFile() {
    return appFile.replace(HiveTezPoller.APP_DATA_DIR + "/", HiveTezPoller.DAG_META_DIR + "/");
  }
}
