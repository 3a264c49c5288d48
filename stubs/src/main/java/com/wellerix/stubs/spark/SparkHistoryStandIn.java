// Stand-in for a Spark History Server's REST API (/api/v1), the part the Spark pollers call. It
// answers from an editable JSON data file, read again on every request, so edits show at the next
// poll. Event logs and the .des_* files are not served here: the pollers read them from the event
// log folder (the local file system here).
//
// Usage: SparkHistoryStandIn <port> <data file>   (binds 127.0.0.1; Spark 2's default port is 18089)
//
//   GET /api/v1/version                       {"spark": <data version>}
//   GET /api/v1/applications?status=completed|running&minDate=<d>&minEndDate=<d>
//       the data's applications, filtered as the real server does: an application is running when
//       its newest (first) attempt is not completed; minDate keeps applications with an attempt
//       started at or after <d>, minEndDate those with an attempt ended at or after <d> (running
//       ones always pass it). <d> is "yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'"; a bad date gives 400.
//
// Data file: {"version":"2.4.0", "applications":[{"id", "name", "attempts":[{"attemptId",
//   "startTime", "endTime", "lastUpdated", "duration", "sparkUser", "completed",
//   "appSparkVersion"}]}]}, dates in the same form as above, attempts newest first.
package com.wellerix.stubs.spark;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Splitter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

public class SparkHistoryStandIn {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'").withZone(ZoneOffset.UTC);

  private final File dataFile;

  SparkHistoryStandIn(File dataFile) {
    this.dataFile = dataFile.getAbsoluteFile();
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]));
  }

  public static HttpServer start(int port, File dataFile) throws IOException {
    SparkHistoryStandIn standIn = new SparkHistoryStandIn(dataFile);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/v1", ex -> {
      try {
        standIn.handle(ex);
      } finally {
        ex.close();
      }
    });
    server.start();
    return server;
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    JsonNode data = MAPPER.readTree(dataFile);
    if (path.equals("/api/v1/version")) {
      send(ex, 200, MAPPER.createObjectNode().put("spark", data.path("version").asText()).toString());
    } else if (path.equals("/api/v1/applications")) {
      Map<String, String> query = query(ex);
      try {
        send(ex, 200, applications(data, query.get("status"), date(query.get("minDate")),
            date(query.get("minEndDate"))).toString());
      } catch (DateTimeParseException e) {
        send(ex, 400, "{\"message\":\"" + e.getMessage() + "\"}");
      }
    } else {
      send(ex, 404, "{\"message\":\"no resource at " + path + "\"}");
    }
  }

  private static ArrayNode applications(JsonNode data, String status, Instant minDate, Instant minEndDate) {
    ArrayNode apps = MAPPER.createArrayNode();
    for (JsonNode app : data.path("applications")) {
      JsonNode attempts = app.path("attempts");
      boolean running = attempts.size() == 0 || !attempts.get(0).path("completed").asBoolean();
      if (status != null && !status.equalsIgnoreCase(running ? "running" : "completed")) {
        continue;
      }
      for (JsonNode attempt : attempts) {
        if ((minDate == null || !date(attempt.path("startTime").asText()).isBefore(minDate))
            && (minEndDate == null || running || !date(attempt.path("endTime").asText()).isBefore(minEndDate))) {
          apps.add(app);
          break;
        }
      }
    }
    return apps;
  }

  private static Instant date(String value) {
    return value == null ? null : Instant.from(DATE.parse(value));
  }

  private static Map<String, String> query(HttpExchange ex) {
    String raw = ex.getRequestURI().getRawQuery();
    return raw == null ? Map.of() : Splitter.on('&').omitEmptyStrings()
        .withKeyValueSeparator(Splitter.on('=').limit(2)).split(URLDecoder.decode(raw, StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
