/*
 * Declares the SSL hooks a verifier applies to a URLConnection before it connects; callers bind
 * first, then may disable hostname checks.
 */
package com.pridaria.reports.http;

import java.net.URLConnection;
import java.security.GeneralSecurityException;

/**
 * Defines how to handle SSL errors.
 */
public interface ITrustVerifier {

  public abstract void bindToConnection(URLConnection aConnection) throws GeneralSecurityException;

  public abstract void disableHostnameVerification(URLConnection aConnection) throws GeneralSecurityException;

}
