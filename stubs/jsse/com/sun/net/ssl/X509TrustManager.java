// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

  public boolean isClientTrusted(X509Certificate[] chain);

  public boolean isServerTrusted(X509Certificate[] chain);

  public X509Certificate[] getAcceptedIssuers();
}
