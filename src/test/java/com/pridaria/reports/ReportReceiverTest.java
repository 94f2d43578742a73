/*
 * Drives ReportReceiver.getReport against a ReportEngine on a free loopback port, then checks
 * either the returned text or the ReceiverException message. Each test leaves its server in the
 * server field for stopServer. The waits argument to engine() sets how many wait pages come before
 * the report. The last test instead uses a bare JDK server that answers with a 302 lacking a
 * Location header.
 */
package com.pridaria.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import reportengine.ReportEngine;

public class ReportReceiverTest {

  private HttpServer server;

  @After
  public void stopServer() {
    // A delay of 0 stops the server at once; the test must have set server before this runs.
    server.stop(0);
  }

  private String engine(int waits) throws Exception {
    // Port 0 lets the OS choose. The user and password must match what the tests pass to
    // getReport, except where a refusal is wanted.
    server = ReportEngine.start(0, "alice", "secret", waits, null, null);
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static String read(InputStream in) throws Exception {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void fetchesAReportAnsweredAtOnce() throws Exception {
    String report = read(ReportReceiver.getReport(engine(0), "Demo", "Balance", "alice", "secret", "1001", "en",
                                                  ReportReceiver.SINCE_OPEN, ReportReceiver.TILL_NOW, "desk=North"));
    assertTrue(report, report.contains("<report format=\"xml\">"));
    assertTrue(report, report.contains("<param name=\"report_name\">Balance</param>"));
    assertTrue(report, report.contains("<param name=\"desk\">North</param>"));
  }

  @Test
  public void waitsThroughEachFormOfWaitPage() throws Exception {
    // Three waits give one wait page in each form the engine sends: script reload, then meta
    // refresh, then a Refresh header.
    String report = read(ReportReceiver.getReport(engine(3), "Demo", "Trades", "alice", "secret", "1001", "en",
                                                  "2024-01-01", "2024-06-30", ReportReceiver.HTML_FORMAT, null));
    assertTrue(report, report.contains("<tr><th>report_name</th><td>Trades</td></tr>"));
    assertTrue(report, report.contains("<tr><th>till</th><td>2024-06-30</td></tr>"));
  }

  @Test
  public void reportsAWrongPasswordWithTheBundlesDescription() throws Exception {
    try {
      ReportReceiver.getReport(engine(1), "Demo", "Balance", "alice", "wrong", "1001", "en", "so", "now", null);
      fail("authorization passed");
    } catch (ReceiverException e) {
      // This is not the engine's 401 body, "Authorization required", so the receiver supplies this
      // text itself.
      assertEquals("The Report Engine refused the user name or password.", e.getMessage());
    }
  }

  @Test
  public void reportsTheEnginesErrorText() throws Exception {
    try {
      // Month 13 fails the engine's date parse, and the engine's error text must reach the caller
      // unchanged.
      ReportReceiver.getReport(engine(1), "Demo", "Balance", "alice", "secret", "1001", "en", "2024-13-01", "now", null);
      fail("bad date passed");
    } catch (ReceiverException e) {
      assertEquals("Invalid start date: 2024-13-01", e.getMessage());
    }
  }

  @Test
  public void reportsARedirectWithoutLocation() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    try {
      ReportReceiver.getReport("http://127.0.0.1:" + server.getAddress().getPort(), "Demo", "Balance", "alice",
                               "secret", "1001", "en", "so", "now", null);
      fail("redirect without location passed");
    } catch (ReceiverException e) {
      assertEquals("The Report Engine sent a redirect without a location.", e.getMessage());
    }
  }
}
