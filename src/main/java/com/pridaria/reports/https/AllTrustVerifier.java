/*
 * Accepts every trust check: each verifyTrust overload has an empty body and so never throws
 * SSLVerifierException, letting any key, chain or plain connection pass.
 */
package com.pridaria.reports.https;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class AllTrustVerifier implements ISSLVerifier {

  public void verifyTrust(PublicKey pk) throws SSLVerifierException {}

  public void verifyTrust() throws SSLVerifierException {}

  public void verifyTrust(X509Certificate[] chain) throws SSLVerifierException {}

  public void verifyTrust(PublicKey publicKey, String keyType) throws SSLVerifierException {}
}
