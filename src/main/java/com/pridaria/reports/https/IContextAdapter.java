package com.pridaria.reports.https;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Supplies client and server socket factories that share one TLS key and trust setup.
 */
public interface IContextAdapter {

  /**
   * Protocol name given to SSLContext.getInstance.
   */
  public static final String ALGORITHM = "TLS";

  // The single alias under which the key and certificate chain are offered.
  public static final String ALIAS = "OneAndOnly";

  // Cached array with one entry -- the alias
  public final static String[] ALIASES = { ALIAS };

  public SSLSocketFactory getSocketFactory() throws GeneralSecurityException;

  public SSLServerSocketFactory getServerSocketFactory() throws GeneralSecurityException;
}
