/*
 * Runs the extractor's debug HTTP server on the configured debug interface and port, with no TLS,
 * no JavaMelody and no main service, and starts a JVM pause monitor when constructed. Its status
 * page adds a settings table showing the exporter type and a horizontal rule, then the base
 * class's status output.
 */
package com.wellerix.cdx.extractor.server;

import com.wellerix.cdx.extractor.CdhExtractorOptions;
import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.debug.JvmPauseMonitor;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryPublisherDebugServer extends DebugServer {
  private static final Logger LOG = LoggerFactory.getLogger(TelemetryPublisherDebugServer.class);
  private CdhExtractorOptions opts;
  private static JvmPauseMonitor jvmPauseMonitor;

  public TelemetryPublisherDebugServer(CdhExtractorOptions opts) {
    this(opts.getDebugInterface(), opts.getDebugPort(), false, null, "Telemetry Publisher Debug Server");
    // opts is assigned only after the chained constructor returns, and writeConfig reads it when
    // the status page is rendered.
    this.opts = opts;
    jvmPauseMonitor = new JvmPauseMonitor();
    jvmPauseMonitor.start();
  }

  protected TelemetryPublisherDebugServer(String server, int port, boolean enableJavaMelody, EnterpriseService mainService, String name) {
    super(server, port, enableJavaMelody, mainService, name, TLSConfig.NONE);
  }

  @Override
  protected void printStatus(PrintWriter pw) {
    // The extractor's own settings come first, followed by the base class's status.
    writeHTML(pw);
    super.printStatus(pw);
  }

  private void writeConfig(PrintWriter writer) {
    writer.println("<b>Telemetry Publisher settings</b>: <br/>");
    writer.println("<table>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Exporter Type</pre></td>");
    writer.println("<td align=\"left\">" + opts.getExporterType() + "</td></tr>");
    writer.println("</table>");
  }

  protected void writeHTML(PrintWriter writer) {
    writeConfig(writer);
    writer.println("<hr size=\"1\" />");
  }
}
