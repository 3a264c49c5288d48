package com.wellerix.cdx.extractor;

import com.wellerix.cdx.client.util.MD5IdGenerator;

/**
 * Ids for the extractor's own bookkeeping.
 */
public class UtilityIdGenerator extends MD5IdGenerator {

  /**
   * A file-name-safe id for a state store entry; every distinct key sequence gets its own id.
   */
  public String generateStateStoreIdentity(String... key) {
    return generateIdentity(key);
  }
}
