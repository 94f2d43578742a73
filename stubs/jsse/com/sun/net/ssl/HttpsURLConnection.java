// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection extends HttpURLConnection {

  protected SSLSocketFactory sslSocketFactory;
  protected HostnameVerifier hostnameVerifier;

  protected HttpsURLConnection(URL url) {
    super(url);
  }

  public abstract javax.security.cert.X509Certificate[] getServerCertificateChain()
      throws SSLPeerUnverifiedException;

  /**
   * Both setters here store null; JSSE 1.0 throws IllegalArgumentException instead.
   */
  public void setSSLSocketFactory(SSLSocketFactory factory) {
    this.sslSocketFactory = factory;
  }

  public void setHostnameVerifier(HostnameVerifier verifier) {
    this.hostnameVerifier = verifier;
  }
}
