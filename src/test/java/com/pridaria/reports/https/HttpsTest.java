/*
 * Tests the https adapters and TrustVerifierFactory over real TLS. Before any test runs, keytool
 * makes two self-signed PKCS12 keystores, one for localhost and one for other.example, and a
 * ReportEngine is started over HTTPS with each. All tests share these static fields, and the
 * engines stop after the last test. Most tests bind a verifier or adapter to an HttpsURLConnection
 * and count a 401 as a completed handshake. The last test uses raw SSL sockets to see which
 * certificate each side presented.
 */
package com.pridaria.reports.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridaria.reports.ReportReceiver;
import com.pridaria.reports.http.ITrustVerifier;
import com.pridaria.reports.http.TrustVerifierFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import reportengine.ReportEngine;

public class HttpsTest {

  private static final String PASSWORD = "changeit";

  // Self-signed certificates, made here: one for localhost, one for another host name.
  private static KeyStore localhost;
  private static KeyStore other;
  private static HttpServer engine;
  private static HttpServer otherEngine;

  private static final ISSLVerifier ACCEPTING = new AllTrustVerifier();
  /**
   * Differs from ACCEPTING only in throwing from verifyTrust, so each mode can be tried with both
   * verdicts.
   */
  private static final ISSLVerifier REFUSING = new AllTrustVerifier() {
    public void verifyTrust(X509Certificate[] chain) throws SSLVerifierException {
      throw new SSLVerifierException("refused");
    }
  };

  // Remembers each chain it is handed and accepts it.
  private static class RecordingVerifier extends AllTrustVerifier {
    final List<Certificate> seen = new ArrayList<>();

    public void verifyTrust(X509Certificate[] chain) {
      // Keeps only the leaf, chain[0], so it can be compared with a keystore's own certificate.
      seen.add(chain[0]);
    }
  }

  @BeforeClass
  public static void makeCertificatesAndEngines() throws Exception {
    File dir = Files.createTempDirectory("https-test").toFile();
    File localhostFile = keytool(dir, "localhost", "SAN=dns:localhost,ip:127.0.0.1");
    File otherFile = keytool(dir, "other.example", "SAN=dns:other.example");
    localhost = load(localhostFile);
    other = load(otherFile);
    engine = ReportEngine.start(0, "alice", "secret", 0, localhostFile.getPath(), PASSWORD);
    otherEngine = ReportEngine.start(0, "alice", "secret", 0, otherFile.getPath(), PASSWORD);
  }

  @AfterClass
  public static void stopEngines() {
    engine.stop(0);
    otherEngine.stop(0);
  }

  private static File keytool(File dir, String host, String san) throws Exception {
    File file = new File(dir, host + ".p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "key",
        "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", san, "-validity", "2").inheritIO().start();
    // A non-zero keytool exit fails setup here rather than later in load. The -validity 2 option
    // keeps each certificate valid for two days.
    assertEquals(0, keytool.waitFor());
    return file;
  }

  private static KeyStore load(File file) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, PASSWORD.toCharArray());
    }
    return ks;
  }

  private static X509Certificate[] chain(KeyStore ks) throws Exception {
    Certificate[] certs = ks.getCertificateChain("key");
    // Copies into an X509Certificate[] so the chain's type matches the verifiers. A keytool
    // self-signed key has a chain of one, so [0] is that certificate.
    return Arrays.copyOf(certs, certs.length, X509Certificate[].class);
  }

  private static HttpsURLConnection open(HttpServer server) throws IOException {
    // Connects by the name localhost, so hostname verification compares the certificate against
    // localhost.
    return (HttpsURLConnection) new URL("https://localhost:" + server.getAddress().getPort() + "/").openConnection();
  }

  private static boolean reaches(HttpsURLConnection connection) {
    try {
      // The engines answer 401 to a request with no Authorization header, so a 401 proves TLS
      // passed. A refused handshake throws IOException and gives false.
      return connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
    } catch (IOException e) {
      return false;
    }
  }

  // A JDK context holding the given keys and trusting the given keystore's certificates.
  private static SSLContext context(KeyStore keys, KeyStore trusted) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return context;
  }

  // Accepts one connection, asking for a client certificate, and gives the one it got.
  private static CompletableFuture<Certificate> clientCertificate(SSLServerSocket server) {
    // Set before accept, so the handshake demands a client certificate.
    server.setNeedClientAuth(true);
    return CompletableFuture.supplyAsync(() -> {
      // Closes both the accepted socket and the server socket, so each server serves one
      // connection.
      try (SSLServerSocket listening = server; SSLSocket socket = (SSLSocket) listening.accept()) {
        socket.startHandshake();
        // This byte lets connect() wait until this side has finished the handshake.
        socket.getOutputStream().write(1);
        return socket.getSession().getPeerCertificates()[0];
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  private static SSLSocket connect(SSLSocketFactory factory, SSLServerSocket server) throws IOException {
    SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.getLocalPort());
    socket.startHandshake();
    // Blocks on the byte that clientCertificate writes, so the socket is not returned before the
    // server has completed its handshake.
    socket.getInputStream().read();
    return socket;
  }

  @Test
  public void fetchesAReportOverHttpsWithTheJvmsTrust() throws Exception {
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    // Trusts only the localhost certificate and presents no key. The JVM-wide default is restored
    // in finally so later tests see the JDK's own trust.
    HttpsURLConnection.setDefaultSSLSocketFactory(context(null, localhost).getSocketFactory());
    try {
      InputStream report = ReportReceiver.getReport("https://localhost:" + engine.getAddress().getPort(), "Demo",
          "Balance", "alice", "secret", "1001", "en", "so", "now", null);
      String text = new String(report.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(text, text.contains("<param name=\"report_name\">Balance</param>"));
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }
  }

  @Test
  public void trustVerifierByName() throws Exception {
    // "none" names a factory without a verifier, while an unknown name gives no factory at all.
    assertNull(TrustVerifierFactory.getInstance("none").getVerifier());
    assertNull(TrustVerifierFactory.getInstance("unknown"));

    // With the JVM's trust, the self-signed other.example engine is refused, so the later pass is
    // down to the verifier.
    assertFalse("the JVM trusts the self-signed engine", reaches(open(otherEngine)));
    ITrustVerifier all = TrustVerifierFactory.getInstance("all").getVerifier();
    HttpsURLConnection connection = open(otherEngine);
    // The other.example certificate does not name localhost, so besides binding the verifier for
    // trust, the hostname check must be turned off.
    all.bindToConnection(connection);
    all.disableHostnameVerification(connection);
    assertTrue(reaches(connection));
  }

  @Test
  public void verifierModesDecideTheHandshake() throws Exception {
    // mode, verdict with an accepting verifier, verdict with a refusing one; the peer is self-signed
    Object[][] table = {
        { SSLAdapter.VERIFIER_OR, true, false },
        { SSLAdapter.VERIFIER_AND, false, false },
        { SSLAdapter.VERIFIER_ONLY, true, false },
    };
    for (Object[] row : table) {
      int mode = (Integer) row[0];
      for (int i = 0; i < 2; i++) {
        // Opens a fresh connection for each verdict, to the localhost engine, so only trust and
        // not the hostname is in question.
        HttpsURLConnection connection = open(engine);
        new SSLAdapter(i == 0 ? ACCEPTING : REFUSING, mode).bindToConnection(connection);
        assertEquals("mode " + mode + (i == 0 ? " accepting" : " refusing"), row[1 + i], reaches(connection));
      }
    }
  }

  @Test
  public void verifiersAreHandedThePeersChainAndHostnameCheckCanBeOff() throws Exception {
    RecordingVerifier recorder = new RecordingVerifier();
    HttpsURLConnection connection = open(engine);
    new SSLAdapter(ACCEPTING, SSLAdapter.VERIFIER_ONLY).bindToConnection(connection);
    assertTrue(reaches(connection));
    // Runs after the handshake on the connection's session and hands the recorder the engine's
    // chain; only its localhost leaf should be recorded.
    SSLAdapter.verifyConnection(connection, recorder);
    assertEquals(Arrays.asList(chain(localhost)[0]), recorder.seen);

    SSLAdapter adapter = new SSLAdapter(ACCEPTING, SSLAdapter.VERIFIER_ONLY);
    connection = open(otherEngine);
    adapter.bindToConnection(connection);
    // ACCEPTING takes any chain, so this failure comes from the hostname check that the adapter
    // leaves on.
    assertFalse("a certificate for another host passed", reaches(connection));
    connection = open(otherEngine);
    adapter.bindToConnection(connection);
    // The second try needs a new connection; with the hostname check off, the same adapter now
    // gets through.
    SSLAdapter.disableHostnameVerification(connection);
    assertTrue(reaches(connection));
  }

  @Test
  public void presentsKeyMaterialAsClientAndServer() throws Exception {
    PrivateKey otherKey = (PrivateKey) other.getKey("key", PASSWORD.toCharArray());

    // an adapter's server with its keystore, and an adapter's client with a private key and chain
    RecordingVerifier serverVerifier = new RecordingVerifier();
    // An SSLTrustAdapter over the localhost keystore serves that certificate and hands each client
    // chain to serverVerifier.
    SSLServerSocketFactory serverFactory =
        new SSLTrustAdapter(serverVerifier, SSLAdapter.VERIFIER_ONLY, localhost, PASSWORD).getServerSocketFactory();
    SSLServerSocket server = (SSLServerSocket) serverFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    CompletableFuture<Certificate> seen = clientCertificate(server);
    // ACCEPTING takes the self-signed server certificate; otherKey and chain(other) are presented
    // when the server asks for a client certificate.
    SSLAdapter client = new SSLAdapter(ACCEPTING, SSLAdapter.VERIFIER_ONLY, otherKey, chain(other));
    RecordingVerifier clientVerifier = new RecordingVerifier();
    try (SSLSocket socket = connect(client.getSSLTrustAdapter().getSocketFactory(), server)) {
      SSLTrustAdapter.verifySession(socket.getSession(), clientVerifier);
    }
    assertEquals(Arrays.asList(chain(localhost)[0]), clientVerifier.seen);
    assertEquals(chain(other)[0], seen.get(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList(chain(other)[0]), serverVerifier.seen);

    // an adapter's client with a keystore, to a server that trusts its certificate
    server = (SSLServerSocket) context(localhost, other).getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    seen = clientCertificate(server);
    // Builds the client from the other keystore and its password rather than from a key and chain.
    // The server trusts only that certificate, so the handshake needs the client to present it.
    SSLAdapter keystoreClient = new SSLAdapter(ACCEPTING, SSLAdapter.VERIFIER_ONLY, other, PASSWORD);
    connect(keystoreClient.getSSLTrustAdapter().getSocketFactory(), server).close();
    assertEquals(chain(other)[0], seen.get(10, TimeUnit.SECONDS));
  }
}
