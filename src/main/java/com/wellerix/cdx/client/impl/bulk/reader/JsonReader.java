/*
 * Streams entities out of one JSON array, an element at a time, read from a plain, gzip or bzip2
 * file or from any input stream. The constructor checks that the input opens with an array, and
 * each readRecord call advances the parser to the next element. Each element goes to a custom
 * deserializer registered on one static mapper, which picks a model class by the element's
 * schemaName field. Unrecognised names give null, so readRecord moves on to the next element.
 */
package com.wellerix.cdx.client.impl.bulk.reader;

import com.wellerix.cdx.client.impl.bulk.CompressionType;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.cdx.extractor.model.graph.LineageGraph;
import com.wellerix.cdx.extractor.model.graph.SparkLineageGraph;
import com.wellerix.cdx.extractor.model.hive.HColumn;
import com.wellerix.cdx.extractor.model.hive.HDatabase;
import com.wellerix.cdx.extractor.model.hive.HMetaStore;
import com.wellerix.cdx.extractor.model.hive.HPartition;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonReader implements RecordReader {

  private static final Logger LOG = LoggerFactory.getLogger(JsonReader.class);

  private final JsonParser parser;
  /**
   * Shared by every reader and configured once below; the parser's codec is this mapper, which is
   * how readValueAs reaches EntityDeserializer.
   */
  private static ObjectMapper mapper = new ObjectMapper();

  static {
    // Fields present in a record but absent from its model class are ignored rather than failing
    // the read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Exported records carry Joda dates, which Jackson reads only through this module.
    mapper.registerModule(new JodaModule());

    SimpleModule entityModule = new SimpleModule();
    entityModule.addDeserializer(Entity.class, new EntityDeserializer(mapper));
    mapper.registerModule(entityModule);
  }

  /**
   * Consumes the opening token, so readRecord can begin with nextToken; input not starting with an
   * array, including empty input, closes the parser and surfaces as a RuntimeException.
   */
  public JsonReader(InputStream stream) throws IOException {
    this.parser = mapper.getFactory().createParser(stream);
    try {
      JsonToken startToken = parser.nextToken();
      if (startToken != JsonToken.START_ARRAY) {
        throw new IOException("Invalid input for parsing");
      }
    } catch (IOException e) {
      IOUtils.closeQuietly(parser);
      throw new RuntimeException(e);
    }
  }

  public JsonReader(File file, CompressionType compressionType) throws IOException {
    this(makeStream(file, compressionType));
  }

  /**
   * A null compressionType fails the precondition before the file is opened.
   */
  private static InputStream makeStream(File file, CompressionType compressionType) throws IOException {
    Preconditions.checkNotNull(compressionType);
    InputStream stream = new FileInputStream(file);
    switch (compressionType) {
      case NONE:
        return stream;
      case GZIP:
        return new GZIPInputStream(stream);
      case BZ2:
        return new BZip2CompressorInputStream(stream);
      default:
        throw new IllegalArgumentException("Unsupported compression format " + compressionType.name());
    }
  }

  @Override
  public Optional<Entity> readRecord() {
    try {
      while (true) {
        JsonToken token = parser.nextToken();
        if (JsonToken.END_ARRAY.equals(token)) {
          return Optional.absent();
        } else if (!JsonToken.START_OBJECT.equals(token)) {
          LOG.error("Invalid JSON {}, rest of the file will be skipped", token);
          return Optional.absent();
        }
        // Records of unknown schema come back as null and are skipped
        Entity entity = parser.readValueAs(Entity.class);
        if (entity != null) {
          return Optional.of(entity);
        }
      }
    } catch (IOException e) {
      // I/O and parse errors inside a record propagate unchecked, since readRecord declares no
      // checked exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    try {
      parser.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static class EntityDeserializer extends JsonDeserializer<Entity> {

    /**
     * Keys are matched exactly against schemaName, so each key's spelling, such as "HMetastore",
     * is what the input must carry.
     */
    private final Map<String, Class<? extends Entity>> typeMap;
    private final ObjectMapper mapper;

    public EntityDeserializer(ObjectMapper mapper) {
      this.typeMap = Maps.newHashMap();
      this.mapper = mapper;
      typeMap.put("Cluster", Cluster.class);
      typeMap.put("Service", Service.class);
      typeMap.put("OozieWorkflowJob", OozieWorkflowJob.class);
      typeMap.put("LineageGraph", LineageGraph.class);
      typeMap.put("SparkLineageGraph", SparkLineageGraph.class);
      typeMap.put("YarnJob", YarnJob.class);
      typeMap.put("HDatabase", HDatabase.class);
      typeMap.put("HMetastore", HMetaStore.class);
      typeMap.put("HTable", HTable.class);
      typeMap.put("HView", HView.class);
      typeMap.put("HColumn", HColumn.class);
      typeMap.put("HPartition", HPartition.class);
      typeMap.put("HPartitionBatch", HPartitionBatch.class);
    }

    @Override
    public Entity deserialize(JsonParser jp, DeserializationContext context) throws IOException {
      // The whole object is read into a tree first, because the target class is known only after
      // seeing schemaName, which may sit anywhere among its fields.
      JsonNode node = jp.getCodec().readTree(jp);
      // A missing or non-text field yields null here, and a HashMap lookup of null finds nothing,
      // so such records take the null branch.
      String schemaName = node.path("schemaName").textValue();
      Class<? extends Entity> klass = typeMap.get(schemaName);
      if (klass == null) {
        // Unknown or missing schema names yield null, which readRecord skips.
        return null;
      }
      // Binding through the shared mapper applies the unknown-property and Joda settings to the
      // chosen class.
      return mapper.treeToValue(node, klass);
    }
  }
}
