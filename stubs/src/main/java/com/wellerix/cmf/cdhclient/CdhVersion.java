// Stand-in for the maker's cdh-client CdhVersion: the major cluster versions an executor serves.
package com.wellerix.cmf.cdhclient;

public enum CdhVersion {
  CDH5, CDH6, CDH7
}
