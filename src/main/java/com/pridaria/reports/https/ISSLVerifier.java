/*
 * Defines the pluggable trust check used by the adapters: an implementation accepts a peer by
 * returning normally and rejects it by throwing SSLVerifierException.
 */
package com.pridaria.reports.https;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface ISSLVerifier {
    public void verifyTrust() throws SSLVerifierException;

    public void verifyTrust(X509Certificate[] chain)
            throws SSLVerifierException;

    public void verifyTrust(PublicKey publicKey, String keyType)
            throws SSLVerifierException;

    public void verifyTrust(PublicKey publicKey) throws SSLVerifierException;
}
