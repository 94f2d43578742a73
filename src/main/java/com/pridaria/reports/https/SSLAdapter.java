/*
 * Binds custom certificate trust to URL connections and reads or verifies their server
 * certificates under either the javax.net.ssl API or the older com.sun.net.ssl one. An instance
 * keeps the verifier plus an SSLTrustAdapter built from it, whose socket factory bindToConnection
 * installs on an HTTPS connection. Which API branch runs depends on the flags SSLTrustAdapter sets
 * when it loads, and non-HTTPS connections fall back to the verifier's no-argument check.
 */
package com.pridaria.reports.https;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateException;

public class SSLAdapter {
  /**
   * These modes tell the trust manager how to combine the verifier with the default trust manager:
   * OR accepts if either accepts, AND needs both, and ONLY uses the verifier alone. Any other
   * value makes the V3SSE trust manager throw IllegalArgumentException.
   */
  public static final int VERIFIER_OR = 0;
  public static final int VERIFIER_AND = 1;
  public static final int VERIFIER_ONLY = 2;

  private ISSLVerifier verifier;
  private SSLTrustAdapter sslAdapter;

  public SSLAdapter(ISSLVerifier verifier, int verifierMode)
      throws GeneralSecurityException {
    this(verifier, verifierMode, (PrivateKey) null, (X509Certificate[]) null);
  }

  public SSLAdapter(ISSLVerifier verifier,
                    int verifierMode, PrivateKey pk,
                    X509Certificate[] certChain)
      throws GeneralSecurityException {
    this.verifier = verifier;
    this.sslAdapter = new SSLTrustAdapter(verifier, verifierMode, pk,
                                          certChain);
  }

  public SSLAdapter(ISSLVerifier verifier,
                    int verifierMode, KeyStore ks, String aliasPswd)
      throws GeneralSecurityException {
    this.verifier = verifier;
    this.sslAdapter = new SSLTrustAdapter(verifier, verifierMode, ks,
                                          aliasPswd);
  }

  public static void verifyConnection(URLConnection aConnection,
                                      ISSLVerifier aVerifier)
      throws SSLVerifierException, SSLPeerUnverifiedException {
    // Non-HTTPS connections have no certificate chain, so the verifier's no-argument overload
    // decides instead.
    if (!"https".equals(aConnection.getURL().getProtocol())) {
      aVerifier.verifyTrust();
    } else {
      X509Certificate[] certs = null;
      try {
        certs = getServerCertificates(aConnection);
      } catch (Exception any) {
        throw new SSLVerifierException(any);
      }

      if (certs != null) {
        aVerifier.verifyTrust(certs);
      } else {
        // A null chain means neither API matched the connection or the API returned no chain; it
        // is reported as unverified instead of being passed to the verifier.
        throw new SSLPeerUnverifiedException("No server certs available");
      }
    }
  }

  public static X509Certificate[] getServerCertificates(URLConnection connection)
      throws GeneralSecurityException, SSLPeerUnverifiedException,
      CertificateException {
    // SSLTrustAdapter's static block sets at most one flag, so if this branch matches but returns
    // null, the JSSE branch below is skipped and null is returned.
    if (SSLTrustAdapter.isJDK14Available
        && connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
      Certificate[] certs = httpsConn.getServerCertificates();
      if (certs != null) {
        X509Certificate[] x509Certs = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
          x509Certs[i] = (X509Certificate) certs[i];
        }
        return x509Certs;
      }
    }
    if (SSLTrustAdapter.isJSSEAvailable
        && connection instanceof com.sun.net.ssl.HttpsURLConnection) {
      com.sun.net.ssl.HttpsURLConnection jsseConn = (com.sun.net.ssl.HttpsURLConnection) connection;
      javax.security.cert.X509Certificate[] certs =
          jsseConn.getServerCertificateChain();
      if (certs != null) {
        // The legacy API yields javax.security.cert certificates, which are re-encoded into
        // java.security.cert ones.
        return V3SSEContextAdapter.convertCertificates(certs);
      }
    }
    return null;
  }

  /**
   * Delegates to the helper for the connection's API; connections of neither kind are left
   * unchanged without error.
   */
  public static void disableHostnameVerification(URLConnection connection) {
    if (SSLTrustAdapter.isJDK14Available
        && connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
      V4ContextAdapter.disableHostnameVerification(httpsConn);
    } else if (SSLTrustAdapter.isJSSEAvailable
               && connection instanceof com.sun.net.ssl.HttpsURLConnection) {
      com.sun.net.ssl.HttpsURLConnection jsseConn = (com.sun.net.ssl.HttpsURLConnection) connection;
      V3SSEContextAdapter.disableHostnameVerification(jsseConn);
    }
  }

  public void bindToConnection(URLConnection connection)
      throws GeneralSecurityException, SSLVerifierException {
    // The socket factory only matters for HTTPS, so other protocols go through the verifier's
    // no-argument overload, which may throw.
    if (!"https".equals(connection.getURL().getProtocol())) {
      this.verifier.verifyTrust();
    } else if (SSLTrustAdapter.isJDK14Available
               && connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
      httpsConn.setSSLSocketFactory(this.sslAdapter.getSocketFactory());
    } else if (SSLTrustAdapter.isJSSEAvailable
               && connection instanceof com.sun.net.ssl.HttpsURLConnection) {
      com.sun.net.ssl.HttpsURLConnection jsseConn = (com.sun.net.ssl.HttpsURLConnection) connection;
      jsseConn.setSSLSocketFactory(this.sslAdapter.getSocketFactory());
    } else {
      // Reached when no SSL API was detected or the connection is not an HTTPS connection of the
      // detected API.
      throw new RuntimeException(SSLTrustAdapter.NO_SSL_MESSAGE);
    }
  }

  public SSLTrustAdapter getSSLTrustAdapter() {
    return this.sslAdapter;
  }
}
