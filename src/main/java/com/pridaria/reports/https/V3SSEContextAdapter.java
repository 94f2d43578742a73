/*
 * Builds a TLS SSLContext through the legacy com.sun.net.ssl API, combining optional key material
 * with trust managers that mix a custom verifier with the default X.509 trust manager. Each
 * constructor stores its inputs and then initialises the context, whose socket factories are
 * handed out afterwards. Key material comes either from one private key and chain offered under a
 * fixed alias or from a key store. Static helpers convert legacy certificates to
 * java.security.cert form and switch off hostname checks on a connection.
 */
package com.pridaria.reports.https;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.CertificateException;

class V3SSEContextAdapter implements IContextAdapter {

  private SSLContext context;
  private ISSLVerifier verifier;
  private int verifierMode;
  private PrivateKey privateKey;
  private X509Certificate[] certChain;
  private KeyStore keyStore;
  private String keyStorePassword;

  V3SSEContextAdapter(ISSLVerifier verifier, int verifierMode,
                      PrivateKey pk,
                      X509Certificate[] certChain)
      throws GeneralSecurityException {
    this.verifier = verifier;
    this.verifierMode = verifierMode;
    this.privateKey = pk;
    this.certChain = certChain;

    this.context = SSLContext.getInstance(ALGORITHM);

    // The fields must be set before init, because getKeyManagers and the trust manager read them;
    // a null random source lets the context use its default.
    this.context.init(getKeyManagers(), getTrustManagers(), null);
  }

  V3SSEContextAdapter(ISSLVerifier verifier, int verifierMode,
                      KeyStore ks,
                      String aliasPswd)
      throws GeneralSecurityException {
    this.verifier = verifier;
    this.verifierMode = verifierMode;
    this.keyStore = ks;
    this.keyStorePassword = aliasPswd;

    this.context = SSLContext.getInstance(ALGORITHM);

    this.context.init(getKeyManagers(), getTrustManagers(), null);
  }

  static X509Certificate[] convertCertificates(
      javax.security.cert.X509Certificate[] oldJSSECerts)
      throws GeneralSecurityException, CertificateException {
    // An empty input yields an empty array, while a null element or a certificate the X.509
    // factory cannot parse makes the whole call fail.
    X509Certificate[] newCerts = new X509Certificate[oldJSSECerts.length];

    for (int i = 0; i < newCerts.length; i++) {
      // Round-tripping through the encoded bytes turns a legacy javax.security.cert certificate
      // into a java.security.cert one.
      byte[] buffer = oldJSSECerts[i].getEncoded();
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
      newCerts[i] = (X509Certificate) cf.generateCertificate(stream);
    }

    return newCerts;
  }

  public SSLSocketFactory getSocketFactory()
      throws GeneralSecurityException {
    return this.context.getSocketFactory();
  }

  public SSLServerSocketFactory getServerSocketFactory()
      throws GeneralSecurityException {
    return this.context.getServerSocketFactory();
  }

  private KeyManager[] getKeyManagers() throws GeneralSecurityException {
    // The private-key constructor sets only privateKey and the key-store one sets only keyStore,
    // so one branch applies unless the given value was null; in that case null goes to init.
    if (privateKey != null) {
      return new KeyManager[] {
          new MyKeyManager()
      };
    } else if (keyStore != null) {
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.
          getDefaultAlgorithm());
      // A key store needs a non-null password here, because a null one fails at toCharArray.
      factory.init(keyStore, keyStorePassword.toCharArray());

      return factory.getKeyManagers();
    } else {
      return null;
    }
  }

  private TrustManager[] getTrustManagers() throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm());

    // The default trust decisions come from the key store that V4ContextAdapter.loadCaCerts
    // returns.
    factory.init(V4ContextAdapter.loadCaCerts());

    TrustManager[] managers = factory.getTrustManagers();

    boolean foundX509 = false;

    // Only the first X509TrustManager is wrapped; the loop stops there and any other managers are
    // returned unchanged.
    for (int i = 0; i < managers.length; i++) {
      if (managers[i] instanceof X509TrustManager) {
        managers[i] = new MyTrustManager((X509TrustManager) managers[i]);
        foundX509 = true;
        break;
      }
    }

    // The verifier modes need a default X.509 manager to wrap, so its absence is a hard failure.
    if (!foundX509) {
      throw new RuntimeException(
          "No default X509TrustManager available");
    }

    return managers;
  }

  /**
   * Decides trust in both directions: with no verifier the base manager alone answers, and
   * otherwise verifierMode picks how the verifier's answer combines with the base one.
   */
  private class MyTrustManager implements X509TrustManager {
    private X509TrustManager baseManager;

    public X509Certificate[] getAcceptedIssuers() {
      return this.baseManager.getAcceptedIssuers();
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      if (V3SSEContextAdapter.this.verifier != null) {
        switch (V3SSEContextAdapter.this.verifierMode) {
          case SSLAdapter.VERIFIER_OR:
            // The short-circuit matters: in OR mode the base manager is not asked once the
            // verifier accepts, and in AND mode it is not asked once the verifier rejects.
            return (isVerified(chain) || this.baseManager.isClientTrusted(chain));
          case SSLAdapter.VERIFIER_AND:
            return (isVerified(chain) && this.baseManager.isClientTrusted(chain));
          case SSLAdapter.VERIFIER_ONLY:
            return isVerified(chain);
        }
        // Reached only for a mode other than the three constants, and only when a verifier is set.
        throw new IllegalArgumentException("Unknown verifierMode: " +
                                           V3SSEContextAdapter.this.verifierMode);
      }

      return this.baseManager.isClientTrusted(chain);
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      if (V3SSEContextAdapter.this.verifier != null) {
        switch (V3SSEContextAdapter.this.verifierMode) {
          case SSLAdapter.VERIFIER_OR:
            return (isVerified(chain) || this.baseManager.isServerTrusted(chain));
          case SSLAdapter.VERIFIER_AND:
            return (isVerified(chain) && this.baseManager.isServerTrusted(chain));
          case SSLAdapter.VERIFIER_ONLY:
            return isVerified(chain);
        }
        throw new IllegalArgumentException("Unknown verifierMode: " +
                                           V3SSEContextAdapter.this.verifierMode);
      }

      return this.baseManager.isServerTrusted(chain);
    }

    /**
     * Turns the verifier's exception-based answer into a boolean, and the exception's detail is
     * dropped.
     */
    private boolean isVerified(X509Certificate[] chain) {
      try {
        V3SSEContextAdapter.this.verifier.verifyTrust(chain);
        return true;
      } catch (SSLVerifierException e) {}

      return false;
    }

    private MyTrustManager(X509TrustManager baseManager) {
      this.baseManager = baseManager;
    }
  }

  /**
   * Offers one identity: every alias query returns the fixed alias whatever the key type or
   * issuers, and the key and chain are given only for that alias.
   */
  private class MyKeyManager implements X509KeyManager {
    public MyKeyManager() {}

    public String chooseClientAlias(String keyType, Principal[] issuers) {
      return IContextAdapter.ALIAS;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
      return IContextAdapter.ALIAS;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return IContextAdapter.ALIASES;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return IContextAdapter.ALIASES;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      if (IContextAdapter.ALIAS.equals(alias)) {
        return V3SSEContextAdapter.this.certChain;
      } else {
        return null;
      }
    }

    public PrivateKey getPrivateKey(String alias) {
      if (IContextAdapter.ALIAS.equals(alias)) {
        return V3SSEContextAdapter.this.privateKey;
      } else {
        return null;
      }
    }

  }

  /**
   * Replaces the connection's hostname check with one that accepts every host pair.
   */
  static void disableHostnameVerification(HttpsURLConnection conn) {
    conn.setHostnameVerifier(new NullHostnameVerifier());
  }

  static class NullHostnameVerifier implements HostnameVerifier {
    public boolean verify(String urlHost, String certHost) {
      return true;
    }
  }
}
