// Stand-in for the Databus service that the exporter's Databus uploads and TestDatabusConnection
// reach through the stubs' com.wellerix.altus client.
//
// Usage: java ... com.wellerix.stubs.databus.DatabusStandIn <port> <databus.json> <storeDir>
// Binds 127.0.0.1:<port>. The data file {"accessKeyIds":["<id>", ...]} lists the access key ids
// it accepts (re-read on every request, so edits show at once); a request whose
// x-dbus-access-key-id header is missing or not listed gets 403.
//
//   POST /dbus/putRecord   {"record":{streamName, partitionKey, payloadSize, headers:[{name,value}]}}
//        registers the record in <storeDir>/<streamName>/<recordId>.json (status PENDING) and
//        answers {"record":{..., recordId, status, uploadUrl}}, the upload URL being on this server
//   PUT  /dbus/upload/<streamName>/<recordId>   the payload, kept as <recordId>.payload next to the
//        record, whose status becomes UPLOADED with the size received (404 for an unknown record)
//   POST /dbus/testPutRecord   the connection check: {} when the access key id is accepted
package com.wellerix.stubs.databus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabusStandIn {
  private static final Logger LOG = LoggerFactory.getLogger(DatabusStandIn.class);
  private static final String ACCESS_KEY_HEADER = "x-dbus-access-key-id";
  private static final String UPLOAD_PREFIX = "/dbus/upload/";

  private final ObjectMapper mapper = new ObjectMapper();
  private final File dataFile;
  private final File storeDir;
  private final HttpServer server;

  public DatabusStandIn(int port, File dataFile, File storeDir) throws IOException {
    this.dataFile = dataFile;
    this.storeDir = storeDir;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("Usage: DatabusStandIn <port> <databus.json> <storeDir>");
      System.exit(2);
    }
    DatabusStandIn standIn =
        new DatabusStandIn(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    standIn.server.start();
    LOG.info("Databus stand-in on 127.0.0.1:{}, storing under {}", args[0], args[2]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      if ("PUT".equals(method) && path.startsWith(UPLOAD_PREFIX)) {
        upload(exchange, path.substring(UPLOAD_PREFIX.length()));
      } else if (!"POST".equals(method)
          || !(path.equals("/dbus/putRecord") || path.equals("/dbus/testPutRecord"))) {
        send(exchange, 404, "{\"error\":\"no such route\"}");
      } else if (!accepted(exchange.getRequestHeaders().getFirst(ACCESS_KEY_HEADER))) {
        send(exchange, 403, "{\"error\":\"access key id not accepted\"}");
      } else if (path.equals("/dbus/testPutRecord")) {
        send(exchange, 200, "{}");
      } else {
        putRecord(exchange);
      }
    } catch (Exception e) {
      LOG.warn("Request failed", e);
      send(exchange, 400, mapper.createObjectNode().put("error", String.valueOf(e.getMessage()))
          .toString());
    } finally {
      exchange.close();
    }
  }

  private boolean accepted(String accessKeyId) throws IOException {
    for (JsonNode id : mapper.readTree(dataFile).path("accessKeyIds")) {
      if (id.asText().equals(accessKeyId)) {
        return true;
      }
    }
    return false;
  }

  private void putRecord(HttpExchange exchange) throws IOException {
    ObjectNode record = (ObjectNode) mapper.readTree(exchange.getRequestBody()).get("record");
    String stream = record.path("streamName").asText();
    if (stream.isEmpty() || stream.contains("/") || stream.startsWith(".")) {
      throw new IllegalArgumentException("Bad stream name: " + stream);
    }
    String recordId = UUID.randomUUID().toString();
    record.put("recordId", recordId);
    record.put("status", "PENDING");
    record.put("uploadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host")
        + UPLOAD_PREFIX + stream + "/" + recordId);
    File dir = new File(storeDir, stream);
    dir.mkdirs();
    mapper.writerWithDefaultPrettyPrinter().writeValue(new File(dir, recordId + ".json"), record);
    LOG.info("Registered record {} on stream {}", recordId, stream);
    send(exchange, 200, mapper.createObjectNode().set("record", record).toString());
  }

  private void upload(HttpExchange exchange, String streamAndId) throws IOException {
    File recordFile = new File(storeDir, streamAndId + ".json");
    if (streamAndId.contains("..") || !recordFile.isFile()) {
      send(exchange, 404, "{\"error\":\"no such record\"}");
      return;
    }
    File payload = new File(storeDir, streamAndId + ".payload");
    try (InputStream in = exchange.getRequestBody()) {
      Files.copy(in, payload.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    ObjectNode record = (ObjectNode) mapper.readTree(recordFile);
    record.put("status", "UPLOADED");
    record.put("receivedSize", payload.length());
    mapper.writerWithDefaultPrettyPrinter().writeValue(recordFile, record);
    LOG.info("Received {} bytes for record {}", payload.length(), streamAndId);
    send(exchange, 200, "");
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
