/*
 * Stand-in for Amazon S3, for local runs only: a small path-style S3 server on 127.0.0.1 that keeps
 * its objects as files in a folder (one file per object, named by the URL-encoded key). It serves the
 * calls the exporter's S3Uploader and the importer's S3Downloader make: PUT object (plain or
 * aws-chunked body), PUT with x-amz-copy-source (copy), GET object, GET bucket (list v1 with prefix,
 * marker and max-keys) and DELETE object. Point the program at it with aws.s3.endpoint.
 *
 * Usage: java ... com.wellerix.stubs.s3.S3StandIn <port> <folder>
 */
package com.wellerix.stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class S3StandIn {
  private final File root;
  private final HttpServer server;

  public S3StandIn(int port, File root) throws IOException {
    this.root = root;
    root.mkdirs();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    new S3StandIn(Integer.parseInt(args[0]), new File(args[1])).start();
    System.out.println("S3 stand-in on 127.0.0.1:" + args[0] + ", objects in " + args[1]);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getRawPath().substring(1);
      int slash = path.indexOf('/');
      String bucket = decode(slash < 0 ? path : path.substring(0, slash));
      String key = slash < 0 || slash == path.length() - 1 ? null : decode(path.substring(slash + 1));
      File bucketDir = new File(root, bucket);
      String method = ex.getRequestMethod();
      if (key == null) {
        if ("GET".equals(method)) {
          list(ex, bucket, bucketDir, query(ex.getRequestURI().getRawQuery()));
        } else {
          // PUT, DELETE, HEAD and any other method on a bucket create its folder and answer 200;
          // S3 deletes the bucket on DELETE and answers HEAD on a missing bucket with 404.
          bucketDir.mkdirs();
          send(ex, 200, null, new byte[0]);
        }
      } else if ("PUT".equals(method)) {
        put(ex, bucketDir, key);
      } else if ("GET".equals(method) || "HEAD".equals(method)) {
        File f = objectFile(bucketDir, key);
        if (!f.isFile()) {
          send(ex, 404, "application/xml", error("NoSuchKey", key));
          return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("ETag", "\"" + DigestUtils.md5Hex(data) + "\"");
        ex.getResponseHeaders().set("Last-Modified",
            new DateTime(f.lastModified(), DateTimeZone.UTC).toString("EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
        // A Range header is ignored and the whole object comes back with 200, where S3 sends 206
        // with only the requested range.
        send(ex, 200, "application/octet-stream", "HEAD".equals(method) ? null : data);
      } else if ("DELETE".equals(method)) {
        Files.deleteIfExists(objectFile(bucketDir, key).toPath());
        send(ex, 204, null, null);
      } else {
        send(ex, 405, null, null);
      }
    } catch (RuntimeException e) {
      send(ex, 500, "application/xml", error("InternalError", String.valueOf(e)));
    }
  }

  private void put(HttpExchange ex, File bucketDir, String key) throws IOException {
    bucketDir.mkdirs();
    File target = objectFile(bucketDir, key);
    String copySource = ex.getRequestHeaders().getFirst("x-amz-copy-source");
    if (copySource != null) {
      String src = decode(copySource.startsWith("/") ? copySource.substring(1) : copySource);
      int slash = src.indexOf('/');
      File source = objectFile(new File(root, src.substring(0, slash)), src.substring(slash + 1));
      if (!source.isFile()) {
        send(ex, 404, "application/xml", error("NoSuchKey", src));
        return;
      }
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><LastModified>"
          + new DateTime(DateTimeZone.UTC) + "</LastModified><ETag>\""
          + DigestUtils.md5Hex(Files.readAllBytes(target.toPath())) + "\"</ETag></CopyObjectResult>";
      send(ex, 200, "application/xml", body.getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] data = IOUtils.toByteArray(ex.getRequestBody());
    String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
    if (sha != null && sha.startsWith("STREAMING-")) {
      // Chunk signatures are dropped without being checked, where S3 rejects a chunk whose
      // signature does not match.
      data = dechunk(data);
    }
    Files.write(target.toPath(), data);
    ex.getResponseHeaders().set("ETag", "\"" + DigestUtils.md5Hex(data) + "\"");
    send(ex, 200, null, new byte[0]);
  }

  /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0. */
  private static byte[] dechunk(byte[] in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (pos < in.length) {
      int eol = pos;
      while (in[eol] != '\r') {
        eol++;
      }
      String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0], 16);
      if (size == 0) {
        break;
      }
      out.write(in, eol + 2, size);
      pos = eol + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private void list(HttpExchange ex, String bucket, File bucketDir, Map<String, String> q)
      throws IOException {
    String prefix = q.getOrDefault("prefix", "");
    String marker = q.getOrDefault("marker", "");
    // S3 returns at most 1000 keys whatever max-keys asks, while here a larger value gives a
    // larger page; a delimiter is ignored, so no CommonPrefixes are ever grouped.
    int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "1000"));
    List<String> keys = new ArrayList<>();
    String[] names = bucketDir.list();
    // A missing bucket folder lists as empty, where S3 answers 404 NoSuchBucket.
    for (String name : names == null ? new String[0] : names) {
      String key = decode(name);
      if (key.startsWith(prefix) && key.compareTo(marker) > 0) {
        keys.add(key);
      }
    }
    Collections.sort(keys);
    boolean truncated = keys.size() > maxKeys;
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
        .append(StringEscapeUtils.escapeXml(bucket)).append("</Name><Prefix>")
        .append(StringEscapeUtils.escapeXml(prefix)).append("</Prefix><Marker>")
        .append(StringEscapeUtils.escapeXml(marker)).append("</Marker><MaxKeys>").append(maxKeys)
        .append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>");
    List<String> page = keys.subList(0, Math.min(maxKeys, keys.size()));
    for (String key : page) {
      File f = objectFile(bucketDir, key);
      xml.append("<Contents><Key>").append(StringEscapeUtils.escapeXml(key))
          .append("</Key><LastModified>").append(new DateTime(f.lastModified(), DateTimeZone.UTC))
          .append("</LastModified><ETag>\"").append(DigestUtils.md5Hex(Files.readAllBytes(f.toPath())))
          .append("\"</ETag><Size>").append(f.length())
          .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
    }
    if (truncated) {
      xml.append("<NextMarker>").append(StringEscapeUtils.escapeXml(page.get(page.size() - 1)))
          .append("</NextMarker>");
    }
    xml.append("</ListBucketResult>");
    send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static File objectFile(File bucketDir, String key) {
    try {
      return new File(bucketDir, URLEncoder.encode(key, "UTF-8"));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
    }
    return q;
  }

  private static byte[] error(String code, String resource) {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Resource>"
        + StringEscapeUtils.escapeXml(resource) + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    if (type != null) {
      ex.getResponseHeaders().set("Content-Type", type);
    }
    boolean empty = body == null || body.length == 0;
    ex.sendResponseHeaders(status, empty ? -1 : body.length);
    if (!empty) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }
    ex.close();
  }
}
