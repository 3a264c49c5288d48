// Stand-in for a YARN ResourceManager's REST API (/ws/v1/cluster/...) and a MapReduce JobHistory
// server's REST API (/ws/v1/history/mapreduce/...). Both answer from one editable JSON data file,
// read again on every request, so edits show at the next poll.
//
// Usage: YarnStandIn <rmPort> <jhsPort> <data file>   (binds 127.0.0.1)
//
// ResourceManager:
//   GET /ws/v1/cluster/info                           {"clusterInfo": <data clusterInfo>}
//   GET /ws/v1/cluster/apps?finishedTimeBegin=<ms>    {"apps":{"app":[...]}}: apps whose finishedTime
//                                                     is >= the bound (0 when absent); {"apps":null} if none
//   GET /ws/v1/cluster/apps/{id}                      {"app":{...}}, 404 if unknown
//   GET /ws/v1/cluster/apps/{id}/appattempts          {"appAttempts":{"appAttempt":[...]}}, 404 if unknown
// JobHistory server:
//   GET /ws/v1/history/mapreduce/jobs?limit=&finishedTimeBegin=   {"jobs":{"job":[...]}}: jobs whose
//                                                     finishTime is >= the bound, in job-id order, at most limit
//   GET /ws/v1/history/mapreduce/jobs/{id}/conf       {"conf":{"path","property":[{"name","value","source"}]}}
//                                                     read from the job's conf.xml; 404 if unknown
//
// Data file: {"clusterInfo":{..., "haState":"ACTIVE"},
//   "apps":[{<RM app fields: id, user, name, startedTime, finishedTime, logAggregationStatus, ...>,
//            "appAttempts":[{<RM app attempt fields>}]}],
//   "jobs":[{<JHS job fields: id, name, user, submitTime, startTime, finishTime, ...>,
//            "confPath":"<job conf.xml, relative to the data file's folder or absolute>"}]}
// The .jhist file the extractor fetches lies next to the conf.xml (job_<id>*jhist); aggregated logs lie
// where the cluster's remote-app-log-dir setting points. Neither is served here.
package com.wellerix.stubs.yarn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class YarnStandIn {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String APPS = "/ws/v1/cluster/apps";
  private static final String JOBS = "/ws/v1/history/mapreduce/jobs";

  private final File dataFile;

  YarnStandIn(File dataFile) {
    this.dataFile = dataFile.getAbsoluteFile();
  }

  public static void main(String[] args) throws IOException {
    File data = new File(args[2]);
    startResourceManager(Integer.parseInt(args[0]), data);
    startJobHistory(Integer.parseInt(args[1]), data);
  }

  public static HttpServer startResourceManager(int port, File dataFile) throws IOException {
    return start(port, "/ws/v1/cluster", new YarnStandIn(dataFile)::cluster);
  }

  public static HttpServer startJobHistory(int port, File dataFile) throws IOException {
    return start(port, JOBS, new YarnStandIn(dataFile)::history);
  }

  private static HttpServer start(int port, String context, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(context, ex -> {
      try {
        handler.handle(ex);
      } finally {
        ex.close();
      }
    });
    server.start();
    return server;
  }

  private void cluster(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    JsonNode data = MAPPER.readTree(dataFile);
    ObjectNode body = MAPPER.createObjectNode();
    if (path.equals("/ws/v1/cluster/info")) {
      body.set("clusterInfo", data.path("clusterInfo"));
    } else if (path.equals(APPS)) {
      long begin = Long.parseLong(query(ex).getOrDefault("finishedTimeBegin", "0"));
      ArrayNode apps = MAPPER.createArrayNode();
      for (JsonNode app : data.path("apps")) {
        if (app.path("finishedTime").asLong() >= begin) {
          apps.add(((ObjectNode) app).without("appAttempts"));
        }
      }
      if (apps.isEmpty()) {
        body.putNull("apps");
      } else {
        body.putObject("apps").set("app", apps);
      }
    } else if (path.startsWith(APPS + "/")) {
      List<String> parts = Splitter.on('/').splitToList(path.substring(APPS.length() + 1));
      JsonNode app = find(data.path("apps"), parts.get(0));
      if (app == null || parts.size() > 2 || (parts.size() == 2 && !parts.get(1).equals("appattempts"))) {
        notFound(ex, "app with id: " + parts.get(0) + " not found");
        return;
      }
      if (parts.size() == 2) {
        body.putObject("appAttempts").putArray("appAttempt").addAll((ArrayNode) app.withArray("appAttempts"));
      } else {
        body.set("app", ((ObjectNode) app).without("appAttempts"));
      }
    } else {
      notFound(ex, "no resource at " + path);
      return;
    }
    send(ex, 200, MAPPER.writeValueAsString(body));
  }

  private void history(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    JsonNode data = MAPPER.readTree(dataFile);
    ObjectNode body = MAPPER.createObjectNode();
    if (path.equals(JOBS)) {
      Map<String, String> query = query(ex);
      long begin = Long.parseLong(query.getOrDefault("finishedTimeBegin", "0"));
      int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
      List<JsonNode> jobs = Lists.newArrayList();
      for (JsonNode job : data.path("jobs")) {
        if (job.path("finishTime").asLong() >= begin) {
          jobs.add(((ObjectNode) job).without("confPath"));
        }
      }
      jobs.sort(Comparator.comparing(job -> job.path("id").asText()));
      ObjectNode list = body.putObject("jobs");
      if (!jobs.isEmpty()) {
        list.putArray("job").addAll(jobs.subList(0, Math.min(limit, jobs.size())));
      }
    } else if (path.startsWith(JOBS + "/") && path.endsWith("/conf")) {
      String id = path.substring(JOBS.length() + 1, path.length() - "/conf".length());
      JsonNode job = find(data.path("jobs"), id);
      if (job == null) {
        notFound(ex, "job, " + id + ", is not found");
        return;
      }
      File confFile = new File(job.path("confPath").asText());
      if (!confFile.isAbsolute()) {
        confFile = new File(dataFile.getParentFile(), confFile.getPath());
      }
      Configuration conf = new Configuration(false);
      conf.addResource(new Path(confFile.toURI()));
      ObjectNode confNode = body.putObject("conf");
      confNode.put("path", new Path(confFile.toURI()).toString());
      ArrayNode properties = confNode.putArray("property");
      for (Map.Entry<String, String> property : conf) {
        ObjectNode node = properties.addObject().put("name", property.getKey())
            .put("value", property.getValue());
        ArrayNode sources = node.putArray("source");
        String[] names = conf.getPropertySources(property.getKey());
        for (String name : names == null ? new String[0] : names) {
          sources.add(name);
        }
      }
    } else {
      notFound(ex, "no resource at " + path);
      return;
    }
    send(ex, 200, MAPPER.writeValueAsString(body));
  }

  private static JsonNode find(JsonNode entries, String id) {
    for (JsonNode entry : entries) {
      if (entry.path("id").asText().equals(id)) {
        return entry;
      }
    }
    return null;
  }

  private static Map<String, String> query(HttpExchange ex) {
    String raw = ex.getRequestURI().getQuery();
    return raw == null ? Map.of()
        : Splitter.on('&').omitEmptyStrings().withKeyValueSeparator(Splitter.on('=').limit(2)).split(raw);
  }

  /** The servers' error form: {"RemoteException":{"exception","message","javaClassName"}}. */
  private static void notFound(HttpExchange ex, String message) throws IOException {
    ObjectNode body = MAPPER.createObjectNode();
    body.putObject("RemoteException").put("exception", "NotFoundException")
        .put("message", "java.lang.Exception: " + message)
        .put("javaClassName", "org.apache.hadoop.yarn.webapp.NotFoundException");
    send(ex, 404, MAPPER.writeValueAsString(body));
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().add("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
