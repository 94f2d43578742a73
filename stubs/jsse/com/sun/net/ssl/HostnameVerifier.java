// Stand-in for the JSSE 1.0 API (com.sun.net.ssl) that JDK 17 no longer ships:
// only what com.pridaria.reports.https calls, handing on to javax.net.ssl.
package com.sun.net.ssl;

public interface HostnameVerifier {

  public boolean verify(String urlHostname, String certHostname);
}
