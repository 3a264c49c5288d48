// Stand-in for the maker's enterprise library DebugServer: an HTTP status page (JDK HttpServer) on
// the debug host and port that prints printStatus.
package com.wellerix.enterprise;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugServer {
  private static final Logger LOG = LoggerFactory.getLogger(DebugServer.class);

  /** Whether the page is served over TLS; only plain HTTP is served here. */
  public enum TLSConfig {
    NONE
  }

  private final String host;
  private final int port;
  private final String name;
  private HttpServer server;

  /**
   * enableJavaMelody and mainService are accepted and unused: no profiler is attached here.
   */
  public DebugServer(String host, int port, boolean enableJavaMelody, EnterpriseService mainService,
      String name, TLSConfig tlsConfig) {
    this.host = host;
    this.port = port;
    this.name = name;
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(host, port), 0);
    server.createContext("/", exchange -> {
      StringWriter body = new StringWriter();
      try (PrintWriter pw = new PrintWriter(body)) {
        pw.println("<html><head><title>" + StringEscapeUtils.escapeHtml(name)
            + "</title></head><body>");
        printStatus(pw);
        pw.println("</body></html>");
      }
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.setExecutor(null);
    server.start();
    LOG.info("{} listening on {}:{}", name, host, server.getAddress().getPort());
  }

  /** The JVM's start time, uptime, heap use and thread count. */
  protected void printStatus(PrintWriter pw) {
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    pw.println("<b>" + StringEscapeUtils.escapeHtml(name) + "</b><br/>");
    pw.println("<pre>");
    pw.println("Started:  " + new Date(runtime.getStartTime()));
    pw.println("Uptime:   " + runtime.getUptime() / 1000 + " s");
    pw.println("Heap:     " + heap.getUsed() / (1024 * 1024) + " MB used of "
        + heap.getMax() / (1024 * 1024) + " MB");
    pw.println("Threads:  " + ManagementFactory.getThreadMXBean().getThreadCount());
    pw.println("</pre>");
  }
}
