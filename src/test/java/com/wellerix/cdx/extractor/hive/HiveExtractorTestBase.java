/*
 * Shared fixture for Hive extractor tests: Mockito supplies a mocked metastore client, a mocked
 * exporter and a captor for exported entities, and setup adds a Hive test service. getExported
 * picks captured entities of one class out of everything captured so far.
 */
package com.wellerix.cdx.extractor.hive;

import com.wellerix.cdx.client.CdxExporter;
import com.wellerix.cdx.extractor.BaseExtractorTest;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.ServiceType;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.junit.Before;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;

public class HiveExtractorTestBase extends BaseExtractorTest {

  protected static final int PART_BATCH_SIZE = 5;

  @Mock
  protected HiveMetaStoreClient metastore;
  protected HiveIdGenerator hiveIdGenerator;

  @Mock
  protected CdxExporter<HMetastoreEntity> cdxExporter;
  @Captor
  protected ArgumentCaptor<HMetastoreEntity> captor;

  protected Service service;

  @Override
  @Before
  public void baseSetup() {
    super.baseSetup();
    service = createTestService(ServiceType.HIVE);
  }

  /**
   * isInstance also accepts subclasses, so asking for NamedColumnSet yields both tables and views,
   * in capture order; the cast follows that check.
   */
  protected <T extends HMetastoreEntity> List<T> getExported(Class<T> klass) {
    List<T> rs = Lists.newLinkedList();
    for (HMetastoreEntity en : captor.getAllValues()) {
      if (klass.isInstance(en)) {
        rs.add((T) en);
      }
    }
    return rs;
  }
}
