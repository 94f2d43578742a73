// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

  private javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol)
      throws NoSuchAlgorithmException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  // Null arrays stay null, so that the JDK's defaults apply as before.
  public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random)
      throws KeyManagementException {
    javax.net.ssl.KeyManager[] keyManagers = null;
    if (km != null) {
      keyManagers = new javax.net.ssl.KeyManager[km.length];
      for (int i = 0; i < km.length; i++) {
        keyManagers[i] = new NewKeyManager((X509KeyManager) km[i]);
      }
    }
    javax.net.ssl.TrustManager[] trustManagers = null;
    if (tm != null) {
      trustManagers = new javax.net.ssl.TrustManager[tm.length];
      for (int i = 0; i < tm.length; i++) {
        trustManagers[i] = new NewTrustManager((X509TrustManager) tm[i]);
      }
    }
    this.context.init(keyManagers, trustManagers, random);
  }

  public SSLSocketFactory getSocketFactory() {
    return this.context.getSocketFactory();
  }

  public SSLServerSocketFactory getServerSocketFactory() {
    return this.context.getServerSocketFactory();
  }

  // An old key manager seen through javax.net.ssl: the first key type it has an alias for wins.
  private static class NewKeyManager implements javax.net.ssl.X509KeyManager {
    private X509KeyManager manager;

    private NewKeyManager(X509KeyManager manager) {
      this.manager = manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      for (int i = 0; i < keyTypes.length; i++) {
        String alias = this.manager.chooseClientAlias(keyTypes[i], issuers);
        if (alias != null) {
          return alias;
        }
      }
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return this.manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return this.manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return this.manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
      return this.manager.getPrivateKey(alias);
    }
  }

  // An old trust manager seen through javax.net.ssl: false becomes a refusal.
  private static class NewTrustManager implements javax.net.ssl.X509TrustManager {
    private X509TrustManager manager;

    private NewTrustManager(X509TrustManager manager) {
      this.manager = manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      if (!this.manager.isClientTrusted(chain)) {
        throw new CertificateException("Client certificate chain is not trusted");
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      if (!this.manager.isServerTrusted(chain)) {
        throw new CertificateException("Server certificate chain is not trusted");
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return this.manager.getAcceptedIssuers();
    }
  }
}
