// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

  // The old interface names no key exchange; the JDK itself passes this one where none is known.
  private static final String AUTH_TYPE = "UNKNOWN";

  private javax.net.ssl.TrustManagerFactory factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
    this.factory = factory;
  }

  public static String getDefaultAlgorithm() {
    return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
  }

  public static TrustManagerFactory getInstance(String algorithm)
      throws NoSuchAlgorithmException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore ks) throws KeyStoreException {
    this.factory.init(ks);
  }

  public TrustManager[] getTrustManagers() {
    javax.net.ssl.TrustManager[] managers = this.factory.getTrustManagers();
    TrustManager[] result = new TrustManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      result[i] = new OldTrustManager((javax.net.ssl.X509TrustManager) managers[i]);
    }
    return result;
  }

  // A javax.net.ssl trust manager seen through the old interface: a refusal becomes false.
  private static class OldTrustManager implements X509TrustManager {
    private javax.net.ssl.X509TrustManager manager;

    private OldTrustManager(javax.net.ssl.X509TrustManager manager) {
      this.manager = manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      try {
        this.manager.checkClientTrusted(chain, AUTH_TYPE);
        return true;
      } catch (CertificateException e) {
        return false;
      }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      try {
        this.manager.checkServerTrusted(chain, AUTH_TYPE);
        return true;
      } catch (CertificateException e) {
        return false;
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return this.manager.getAcceptedIssuers();
    }
  }
}
