/*
 * Chooses at class load which SSL API backs trust handling and wraps the matching IContextAdapter.
 * Constructors build V4ContextAdapter when javax.net.ssl.HttpsURLConnection exists, else
 * V3SSEContextAdapter when the com.sun.net.ssl one does, and otherwise throw. The socket factory
 * getters forward to that adapter, and verifySession checks a live session's peer chain against a
 * verifier using whichever API was detected.
 */
package com.pridaria.reports.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SSLTrustAdapter {
  static final String NO_SSL_MESSAGE =
      "Neither JSSE nor JDK1.4 are present so SSL is not available";

  /**
   * Both flags are set by the static block below, which leaves at most one of them true;
   * SSLAdapter reads them to pick its branch.
   */
  static boolean isJDK14Available = false;
  static boolean isJSSEAvailable = false;

  /**
   * Set only by a constructor and not replaced afterwards; both factory getters go through it.
   */
  private IContextAdapter adapter;

  static {
    try {
      Class.forName("javax.net.ssl.HttpsURLConnection");
      isJDK14Available = true;
    } catch (ClassNotFoundException exists) {
      try {
        Class.forName("com.sun.net.ssl.HttpsURLConnection");
        isJSSEAvailable = true;
      } catch (ClassNotFoundException none) {
      }
    }
  }

  // Create an adapter without PrivateKey nor certificate.
  public SSLTrustAdapter(ISSLVerifier verifier,
                         int verifierMode)
      throws GeneralSecurityException {
    this(verifier, verifierMode, (PrivateKey) null, (X509Certificate[]) null);
  }

  // Create an adapter with a PrivateKey and its certificate.
  public SSLTrustAdapter(ISSLVerifier verifier,
                         int verifierMode, PrivateKey pk,
                         X509Certificate[] certChain)
      throws GeneralSecurityException {
    if (isJDK14Available) {
      this.adapter =
          new V4ContextAdapter(verifier, verifierMode, pk, certChain);
    } else if (isJSSEAvailable) {
      this.adapter = new V3SSEContextAdapter(verifier, verifierMode, pk,
                                             certChain);
    } else {
      throw new RuntimeException(NO_SSL_MESSAGE);
    }
  }

  // Create an adapter from a keystore.
  public SSLTrustAdapter(ISSLVerifier verifier,
                         int verifierMode, KeyStore ks,
                         String aliasPswd)
      throws GeneralSecurityException {
    if (isJDK14Available) {
      this.adapter = new V4ContextAdapter(verifier, verifierMode, ks, aliasPswd);
    } else if (isJSSEAvailable) {
      this.adapter = new V3SSEContextAdapter(verifier, verifierMode, ks,
                                             aliasPswd);
    } else {
      throw new RuntimeException(NO_SSL_MESSAGE);
    }
  }

  public static void verifySession(SSLSession session, ISSLVerifier verifier)
      throws SSLVerifierException, SSLPeerUnverifiedException {
    X509Certificate[] chain = null;

    // SSLSession.getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
    // authenticated, and that exception passes straight to the caller.
    if (isJDK14Available)
      chain = (X509Certificate[]) session.getPeerCertificates();
    else if (isJSSEAvailable) {
      javax.security.cert.X509Certificate[] certArray =
          session.getPeerCertificateChain();
      try {
        // A null legacy chain leaves chain null, which ends in the no-argument
        // SSLVerifierException below.
        if (certArray != null)
          chain = V3SSEContextAdapter.
              convertCertificates(certArray);
      } catch (Exception any) {
        throw new SSLVerifierException(any);
      }
    } else {
      throw new RuntimeException(NO_SSL_MESSAGE);
    }
    if (chain != null) {
      verifier.verifyTrust(chain);
    } else {
      throw new SSLVerifierException();
    }
  }

  public SSLSocketFactory getSocketFactory()
      throws GeneralSecurityException {
    return this.adapter.getSocketFactory();
  }

  public SSLServerSocketFactory getServerSocketFactory()
      throws GeneralSecurityException {
    return this.adapter.getServerSocketFactory();
  }

  private static final Class[] NO_CLASSES = {};
}
