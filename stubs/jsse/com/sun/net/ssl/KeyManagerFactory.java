// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class KeyManagerFactory {

  private javax.net.ssl.KeyManagerFactory factory;

  private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
    this.factory = factory;
  }

  public static String getDefaultAlgorithm() {
    return javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
  }

  public static KeyManagerFactory getInstance(String algorithm)
      throws NoSuchAlgorithmException {
    return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore ks, char[] password)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    this.factory.init(ks, password);
  }

  public KeyManager[] getKeyManagers() {
    javax.net.ssl.KeyManager[] managers = this.factory.getKeyManagers();
    KeyManager[] result = new KeyManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      result[i] = new OldKeyManager((javax.net.ssl.X509KeyManager) managers[i]);
    }
    return result;
  }

  // A javax.net.ssl key manager seen through the old interface: one key type per choice.
  private static class OldKeyManager implements X509KeyManager {
    private javax.net.ssl.X509KeyManager manager;

    private OldKeyManager(javax.net.ssl.X509KeyManager manager) {
      this.manager = manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
      return this.manager.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return this.manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
      return this.manager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return this.manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
      return this.manager.getPrivateKey(alias);
    }
  }
}
