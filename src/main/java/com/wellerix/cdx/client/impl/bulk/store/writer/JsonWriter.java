/*
 * Streams records into a file as one JSON array, optionally compressed with gzip or bzip2. The
 * constructor opens the file, wraps the compressor in a buffer and writes the opening bracket.
 * Each writeRecord serializes one element through the given ObjectMapper, and close writes the
 * closing bracket and closes the generator. Calls must follow that order, with close once at the
 * end, or the file does not hold a complete array.
 */
package com.wellerix.cdx.client.impl.bulk.store.writer;

import com.wellerix.cdx.client.impl.bulk.store.CompressionType;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.IOUtils;

public class JsonWriter<T> implements RecordWriter<T> {
  private final JsonGenerator generator;
  private final OutputStream stream;

  public JsonWriter(ObjectMapper mapper, File file, CompressionType compressionType) {
    try {
      // The buffer sits above the compressor, so small writes reach it in larger chunks.
      this.stream = new BufferedOutputStream(makeStream(file, compressionType));
      generator = mapper.getFactory().createGenerator(stream);
      generator.writeStartArray();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private OutputStream makeStream(File file, CompressionType compressionType) throws IOException {
    // A null compression type fails here with NullPointerException, before the file is opened.
    Preconditions.checkNotNull(compressionType);

    OutputStream stream = new FileOutputStream(file);
    switch (compressionType) {
      case NONE:
        return stream;
      case GZIP:
        return new GZIPOutputStream(stream);
      case BZ2:
        return new BZip2CompressorOutputStream(stream);
      default:
        throw new IllegalArgumentException(
            "Unsupported compression format " + compressionType.name());
    }
  }

  @Override
  public void writeRecord(T rec) {
    try {
      generator.writeObject(rec);
    } catch (IOException e) {
      // Throwables.propagate always throws, so a serialization or I/O failure still reaches the
      // caller as an unchecked exception even without a throw statement.
      Throwables.propagate(e);
    }
  }

  @Override
  public void close() {
    try {
      // The array must be ended before the generator is closed. A failed flush on close is thrown;
      // closeQuietly in finally only releases the file after an earlier error.
      generator.writeEndArray();
      generator.close();
    } catch (IOException e) {
      Throwables.propagate(e);
    } finally {
      IOUtils.closeQuietly(generator);
    }
  }
}
