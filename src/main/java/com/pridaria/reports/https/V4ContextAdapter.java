/*
 * Builds an SSLContext from either a private key with its certificate chain or a key store, and
 * hands out client and server socket factories from it. Both constructors store their inputs
 * before calling init, because getKeyManagers and getTrustManagers read those fields. Trust starts
 * from the JRE cacerts store, and the first X509 trust manager is wrapped so an optional
 * ISSLVerifier can replace, back up or add to the default checks, as chosen by verifierMode. A
 * static helper switches off hostname checking on one connection.
 */
package com.pridaria.reports.https;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class V4ContextAdapter implements IContextAdapter {
  /**
   * Initialised once per instance; both factory getters draw from this same context.
   */
  private SSLContext context;
  private ISSLVerifier verifier;
  private int verifierMode;
  private PrivateKey privateKey;
  private X509Certificate[] certChain;
  private KeyStore keyStore;
  private String keyStorePassword;

  /**
   * The key store fields stay null here, so a non-null key selects the single-alias key manager;
   * if key is also null, the context has no key managers.
   */
  V4ContextAdapter(ISSLVerifier verifier, int verifierMode, PrivateKey key, X509Certificate[] chain) throws GeneralSecurityException {
    this.verifier = verifier;
    this.verifierMode = verifierMode;
    this.privateKey = key;
    this.certChain = chain;
    this.context = SSLContext.getInstance(ALGORITHM);
    // The null third argument lets JSSE pick its default SecureRandom.
    context.init(getKeyManagers(), getTrustManagers(), null);
  }

  /**
   * keyStorePassword must not be null when keyStore is set, since getKeyManagers calls toCharArray
   * on it.
   */
  V4ContextAdapter(ISSLVerifier verifier, int verifierMode, KeyStore keyStore, String keyStorePassword) throws GeneralSecurityException {
    this.verifier = verifier;
    this.verifierMode = verifierMode;
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
    this.context = SSLContext.getInstance(ALGORITHM);
    context.init(getKeyManagers(), getTrustManagers(), null);
  }

  public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
    return context.getSocketFactory();
  }

  public SSLServerSocketFactory getServerSocketFactory() throws GeneralSecurityException {
    return context.getServerSocketFactory();
  }

  /**
   * A private key takes precedence over a key store; only the first constructor can set it.
   */
  private KeyManager[] getKeyManagers() throws GeneralSecurityException {
    if (privateKey != null) {
      return new KeyManager[] {new MyKeyManager()};
    }
    else if (keyStore != null) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, keyStorePassword.toCharArray());
      return kmf.getKeyManagers();
    }
    else {
      return null;
    }
  }

  /**
   * Only the first X509TrustManager in the list is wrapped; any others are returned unchanged, and
   * none at all raises an unchecked exception.
   */
  private TrustManager[] getTrustManagers() throws GeneralSecurityException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(loadCaCerts());

    TrustManager[] tmList = tmf.getTrustManagers();
    boolean foundX509 = false;
    for (int i = 0; i < tmList.length; i++) {
      if (tmList[i] instanceof X509TrustManager) {
        tmList[i] = new MyTrustManager((X509TrustManager)tmList[i]);
        foundX509 = true;
        break;
      }
    }

    if (foundX509) {
      return tmList;
    }
    else {
      throw new RuntimeException("No default X509TrustManager available");
    }
  }

  /**
   * Opens java.home/lib/security/cacerts as a JKS store with a null password; an IOException is
   * rethrown as a GeneralSecurityException carrying only its toString text.
   */
  static KeyStore loadCaCerts() throws GeneralSecurityException {
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      String fname = System.getProperty("java.home") + "/lib/security/cacerts";
      FileInputStream fis = new FileInputStream(fname);
      ks.load(new BufferedInputStream(fis), null);
      fis.close();
      return ks;
    }
    catch (IOException ex) {
      throw new GeneralSecurityException(ex.toString());
    }
  }

  /**
   * Affects only the given connection: every hostname is accepted, while certificate chains still
   * pass through the trust managers.
   */
  static void disableHostnameVerification(HttpsURLConnection conn) {
    conn.setHostnameVerifier(new NullHostnameVerifier());
  }


  private static class NullHostnameVerifier implements HostnameVerifier {
    public boolean verify(String hostname, SSLSession peer) {
      return true;
    }
  }


  /**
   * Exposes one alias whatever key type or issuers are asked for; any other alias gets null for
   * both chain and key.
   */
  private class MyKeyManager implements X509KeyManager {
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
      return ALIAS;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return ALIAS;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return ALIASES;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return ALIASES;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      if (ALIAS.equals(alias)) {
        return certChain;
      }
      else {
        return null;
      }
    }

    public PrivateKey getPrivateKey(String alias) {
      if (ALIAS.equals(alias)) {
        return privateKey;
      }
      else {
        return null;
      }
    }
  }


  private class MyTrustManager implements X509TrustManager {
    private X509TrustManager baseManager;

    public X509Certificate[] getAcceptedIssuers() {
      return baseManager.getAcceptedIssuers();
    }

    /**
     * With a null verifier the mode is never read, so an unknown mode fails only when a verifier
     * is set and a handshake reaches this check. In OR mode the verifier's exception is dropped,
     * and only the base manager's failure reaches the caller.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (verifier != null) {
        switch (verifierMode) {
          // verifier first, default trust as fallback
          case SSLAdapter.VERIFIER_OR:
            try {
              checkVerified(chain);
            }
            catch (CertificateException ex) {
              baseManager.checkClientTrusted(chain, authType);
            }
            break;

          // verifier and default trust must both accept
          case SSLAdapter.VERIFIER_AND:
            checkVerified(chain);
            baseManager.checkClientTrusted(chain, authType);
            break;

          // verifier only
          case SSLAdapter.VERIFIER_ONLY:
            checkVerified(chain);
            break;

          default:
            throw new IllegalArgumentException("Unknown verifierMode: " + verifierMode);                        
        }
      }
      else {
        baseManager.checkClientTrusted(chain, authType);
      }
    }

    /**
     * Mirrors checkClientTrusted, delegating to the base manager's server check with the same mode
     * rules.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (verifier != null) {
        switch (verifierMode) {
          case SSLAdapter.VERIFIER_OR:
            try {
              checkVerified(chain);
            }
            catch (CertificateException ex) {
              baseManager.checkServerTrusted(chain, authType);
            }
            break;

          case SSLAdapter.VERIFIER_AND:
            checkVerified(chain);
            baseManager.checkServerTrusted(chain, authType);
            break;

          case SSLAdapter.VERIFIER_ONLY:
            checkVerified(chain);
            break;

          default:
            throw new IllegalArgumentException("Unknown verifierMode: " + verifierMode);          
        }
      }
      else {
        baseManager.checkServerTrusted(chain, authType);
      }
    }

    /**
     * Turns SSLVerifierException into CertificateException, the type trust manager callers and the
     * OR fallback catch expect.
     */
    private void checkVerified(X509Certificate[] chain) throws CertificateException {
      try {
        verifier.verifyTrust(chain);
      }
      catch (SSLVerifierException ex) {
        throw new CertificateException(ex.toString());
      }
    }

    private MyTrustManager(X509TrustManager baseManager) {
      this.baseManager = baseManager;
    }
  }
}
