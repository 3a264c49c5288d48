// Stand-in for an Oozie server's REST API (web-services version 2, workflow jobs only). It serves
// the workflows of an editable JSON data file ({"workflows": [...]}), read again on every request.
// Usage: OozieServer <port> <data file>
package com.wellerix.stubs.oozie;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class OozieServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String JOB_PATH = "/oozie/v2/job/";

  private final File dataFile;

  OozieServer(File dataFile) {
    this.dataFile = dataFile;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]));
  }

  public static HttpServer start(int port, File dataFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/oozie", new OozieServer(dataFile)::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = ex.getRequestURI().getRawQuery() == null ? Map.of()
          : Splitter.on('&').withKeyValueSeparator(Splitter.on('=').limit(2))
              .split(ex.getRequestURI().getRawQuery());
      if ("OPTIONS".equals(ex.getRequestMethod())) {
        // The client's authentication probe: no Negotiate challenge, so it goes on with user.name.
        send(ex, 200, "text/plain", "");
      } else if (path.equals("/oozie/versions")) {
        send(ex, 200, "application/json", "[0,1,2]");
      } else if (path.equals("/oozie/v2/jobs") && "wf".equals(query.getOrDefault("jobtype", "wf"))) {
        sendJobs(ex, query);
      } else if (path.startsWith(JOB_PATH)) {
        // Any request method and any show value other than definition get the job's JSON here, so
        // a PUT with action=kill or a show=log changes nothing; Oozie acts on such a PUT and
        // answers show=log with the job's log.
        sendJob(ex, path.substring(JOB_PATH.length()), query.get("show"));
      } else {
        send(ex, 404, "text/plain", "Not found: " + path);
      }
    } finally {
      ex.close();
    }
  }

  /** One page of the workflows that match the filter, newest first; offset counts from 1. */
  private void sendJobs(HttpExchange ex, Map<String, String> query) throws IOException {
    List<ObjectNode> matching = Lists.newArrayList();
    for (ObjectNode wf : readWorkflows()) {
      if (matches(wf, decode(query.getOrDefault("filter", "")))) {
        matching.add(wf);
      }
    }
    matching.sort(Comparator.comparing((ObjectNode wf) -> created(wf))
        .thenComparing(wf -> wf.path("id").asText()).reversed());
    int offset = Math.max(1, Integer.parseInt(query.getOrDefault("offset", "1")));
    int len = Integer.parseInt(query.getOrDefault("len", "50"));
    List<ObjectNode> page = matching.subList(Math.min(offset - 1, matching.size()),
        Math.min(offset - 1 + len, matching.size()));
    ObjectNode body = MAPPER.createObjectNode();
    page.forEach(wf -> wf.remove("definition"));
    body.putArray("workflows").addAll(page);
    body.put("total", matching.size()).put("offset", offset).put("len", len);
    send(ex, 200, "application/json", MAPPER.writeValueAsString(body));
  }

  private void sendJob(HttpExchange ex, String id, String show) throws IOException {
    for (ObjectNode wf : readWorkflows()) {
      if (wf.path("id").asText().equals(id)) {
        JsonNode definition = wf.remove("definition");
        if ("definition".equals(show)) {
          send(ex, 200, "text/xml;charset=UTF-8", definition == null ? "" : definition.asText());
        } else {
          send(ex, 200, "application/json", MAPPER.writeValueAsString(wf));
        }
        return;
      }
    }
    ex.getResponseHeaders().add("oozie-error-code", "E0604");
    ex.getResponseHeaders().add("oozie-error-message", "E0604: Job does not exist [" + id + "]");
    send(ex, 400, "text/plain", "");
  }

  /** Oozie's filter: name=value pairs separated by ';', all of which must hold. */
  private static boolean matches(ObjectNode wf, String filter) {
    // A name may appear only once here, since Guava's map splitter throws on a repeated key; Oozie
    // instead ORs the values given for the same name.
    for (Map.Entry<String, String> cond : Splitter.on(';').omitEmptyStrings()
        .withKeyValueSeparator('=').split(filter).entrySet()) {
      String field = "name".equals(cond.getKey()) ? "appName" : cond.getKey();
      if (!wf.path(field).asText().equals(cond.getValue())) {
        return false;
      }
    }
    return true;
  }

  private static ZonedDateTime created(ObjectNode wf) {
    return ZonedDateTime.parse(wf.path("createdTime").asText(), DateTimeFormatter.RFC_1123_DATE_TIME);
  }

  /** The data file's workflows, each with its actions and its workflow XML ("definition"). */
  private List<ObjectNode> readWorkflows() throws IOException {
    List<ObjectNode> workflows = Lists.newArrayList();
    for (JsonNode wf : MAPPER.readTree(dataFile).path("workflows")) {
      workflows.add((ObjectNode) wf);
    }
    return workflows;
  }

  private static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      ex.getResponseBody().write(bytes);
    }
  }
}
