// Stand-in for the Report Engine server, which can't be had here. It speaks the Report Engine
// HTTP interface that ReportReceiver uses and computes every answer from the request; it renders
// no PDF or workbook, and sends those formats as plain text.
//
//   java stubs/engine/reportengine/ReportEngine.java PORT USER PASSWORD [WAITS] [KEYSTORE KEYSTORE_PASSWORD]
//
// PORT 0 lets the OS pick one. WAITS (default 1) is how many wait pages a report job gets before
// its report; 0 answers at once. A PKCS12 KEYSTORE turns on HTTPS.
package reportengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportEngine {

  private static final List<String> FORMATS = List.of("xml", "diffgram", "html-web", "pdf-web", "xls-web");
  // Parameters that steer the request rather than appear in the report.
  private static final List<String> CONTROL = List.of("signal", "outFormat", "app_id");

  private final String authorization;
  private final int waits;
  private final String scheme;
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private static class Job {
    final String session;
    final Map<String, String> params;
    int waited;

    Job(String session, Map<String, String> params) {
      this.session = session;
      this.params = params;
    }
  }

  private ReportEngine(String user, String password, int waits, String scheme) throws GeneralSecurityException {
    String md2 = HexFormat.of().formatHex(MessageDigest.getInstance("MD2").digest(password.getBytes()));
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + md2).getBytes());
    this.waits = waits;
    this.scheme = scheme;
  }

  /** Starts an engine on 127.0.0.1; over HTTPS when a keystore is given, else over HTTP. */
  public static HttpServer start(int port, String user, String password, int waits,
                                 String keystore, String keystorePassword) throws IOException, GeneralSecurityException {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    HttpServer server;
    if (keystore == null) {
      server = HttpServer.create(address, 0);
    } else {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
        ks.load(in, keystorePassword.toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, keystorePassword.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(context));
      server = https;
    }
    ReportEngine engine = new ReportEngine(user, password, waits, keystore == null ? "http" : "https");
    server.createContext("/", engine::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2],
                              args.length > 3 ? Integer.parseInt(args[3]) : 1,
                              args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
    System.out.println("Report Engine stand-in on " + (args.length > 5 ? "https" : "http")
                       + "://localhost:" + server.getAddress().getPort() + "/");
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        send(exchange, 401, "text/plain", "Authorization required");
      } else if (path.startsWith("/job/")) {
        job(exchange, path.substring("/job/".length()));
      } else {
        request(exchange);
      }
    } finally {
      exchange.close();
    }
  }

  private void request(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : (query == null ? "" : query).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String fault = fault(params);
    if (fault != null) {
      error(exchange, fault);
    } else if (waits == 0) {
      report(exchange, params);
    } else {
      String id = newId();
      String session = newId();
      jobs.put(id, new Job(session, params));
      exchange.getResponseHeaders().add("Location", jobURL(exchange, id));
      exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
      exchange.sendResponseHeaders(302, -1);
    }
  }

  private static String fault(Map<String, String> params) {
    String from = params.get("from");
    String till = params.get("till");
    LocalDate start = date(from);
    LocalDate end = date(till);
    if (!"get_report".equals(params.get("signal"))) {
      return "Unknown signal: " + params.get("signal");
    }
    if (params.get("report_name") == null || params.get("report_name").isEmpty()) {
      return "Report name is empty";
    }
    if (!"so".equals(from) && start == null) {
      return "Invalid start date: " + from;
    }
    if (!"now".equals(till) && end == null) {
      return "Invalid end date: " + till;
    }
    if (start != null && end != null && end.isBefore(start)) {
      return "End date " + till + " is before start date " + from;
    }
    if (!FORMATS.contains(params.get("outFormat"))) {
      return "Unknown output format: " + params.get("outFormat");
    }
    return null;
  }

  private static LocalDate date(String text) {
    try {
      return text == null ? null : LocalDate.parse(text);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private void job(HttpExchange exchange, String id) throws IOException {
    Job job = jobs.get(id);
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    if (job == null || cookie == null
        || !Arrays.asList(cookie.split(";\\s*")).contains("JSESSIONID=" + job.session)) {
      error(exchange, "No such report job in this session");
    } else if (job.waited < waits) {
      // The wait pages take in turn the three forms that ReportReceiver reads.
      String url = jobURL(exchange, id);
      String page = "<html><body>Preparing the report...</body></html>";
      switch (job.waited++ % 3) {
        case 0:
          page = "<html><body onLoad=\"setTimeout('document.location.replace(document.location.href);',100)\">"
                 + "Preparing the report...</body></html>";
          break;
        case 1:
          page = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + url + "\"></head>"
                 + "<body>Preparing the report...</body></html>";
          break;
        default:
          exchange.getResponseHeaders().add("Refresh", "0; url=" + url);
      }
      exchange.getResponseHeaders().add("X-FXRE-Intermediate", "true");
      send(exchange, 200, "text/html", page);
    } else {
      jobs.remove(id);
      report(exchange, job.params);
    }
  }

  private static void report(HttpExchange exchange, Map<String, String> params) throws IOException {
    String format = params.get("outFormat");
    boolean xml = format.equals("xml") || format.equals("diffgram");
    boolean html = format.equals("html-web");
    String row = xml ? "  <param name=\"%s\">%s</param>\n" : html ? "<tr><th>%s</th><td>%s</td></tr>\n" : "%s: %s\n";
    StringBuilder out = new StringBuilder(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report format=\"" + format + "\">\n"
                                          : html ? "<html><body><table>\n" : "");
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (!CONTROL.contains(param.getKey())) {
        out.append(xml || html ? String.format(row, escape(param.getKey()), escape(param.getValue()))
                               : String.format(row, param.getKey(), param.getValue()));
      }
    }
    out.append(xml ? "</report>\n" : html ? "</table></body></html>\n" : "");
    send(exchange, 200, xml ? "text/xml" : html ? "text/html" : "text/plain", out.toString());
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void error(HttpExchange exchange, String fault) throws IOException {
    exchange.getResponseHeaders().add("X-FXPA_Error", fault);
    send(exchange, 200, "text/plain", fault);
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String jobURL(HttpExchange exchange, String id) {
    return scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/job/" + id;
  }

  private String newId() {
    return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
  }
}
