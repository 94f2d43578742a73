package com.pridaria.reports;

import com.pridaria.reports.http.ITrustVerifier;
import com.pridaria.reports.http.TrustVerifierFactory;
import com.pridaria.util.Base64t;
import com.pridaria.util.MD2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class performs the protocol defined by the Report Engine HTTP interface.
 * It handles BASIC authorization and, if necessary, waits for the report data to be ready.
 */
public class ReportReceiver{

  /** Message ID for ReceiverException. */
  public static final String ERROR_NO_REDIRECT = "ERR_REPORTRECEIVER_NO_REDIRECT";

  /** Message ID for ReceiverException. */
  public static final String ERROR_NO_REDIRECT_LOCATION = "ERR_REPORTRECEIVER_NO_REDIRECT_LOCATION";

  /** Message ID for ReceiverException. */
  public static final String ERROR_INTERRUPTED = "ERR_REPORTRECEIVER_INTERRUPTED";

  /** Message ID for ReceiverException. */
  public static final String ERROR_AUTHORIZATION_FAILED = "ERR_REPORTRECEIVER_AUTHORIZATION_FAILED";

  private static final String SESSION_COOKIE = "JSESSIONID";
  private static final String FXPA_ERROR_HEADER = "X-FXPA_Error";
  private static final String FXRE_INTERMEDIATE_HEADER = "X-FXRE-Intermediate";
  private static final long DELAY_TIMEOUT = 1000;

  /**
   * Start date value meaning "Since open".
   * */
  public final static String SINCE_OPEN = "so";
  
  /**
   * End date value meaning "Till the present".
   * */
  public final static String TILL_NOW = "now";
  
  /** XML Report Format*/
  public final static String XML_FORMAT = "xml";
  /** DataSet Report Format*/
  public final static String DIFFGRAM_FORMAT = "diffgram";
  /** Hyper Text Markup Language Report Format*/
  public final static String HTML_FORMAT = "html-web";
  /** Portable Document Format Report*/
  public final static String PDF_FORMAT = "pdf-web";
  /** Excel XLS Report Format*/
  public final static String XLS_FORMAT = "xls-web";

  private static final String HTTP_SCRIPT_REG_EXP =
          "<\\s*body\\s+onLoad\\s*=\\s*\"(.+?;)?\\s*setTimeout\\('document\\.location\\.replace\\(document\\.location\\.href\\);'\\s*,\\s*(\\d+)\\s*\\)\\s*(;.+?)?\"\\s*>";
  private static final String HTTP_REFRESH_REG_EXP = "(\\d+)\\s*;\\s*url\\s*=\\s*(.*?)\\s*$";
  private static final String HTTP_META_REG_EXP =
          "<\\s*meta\\s+http-equiv\\s*=\\s*\"refresh\"\\s+content\\s*=\\s*\"\\s*(\\d+)\\s*;\\s*url\\s*=\\s*(.*?)\\s*\"\\s*/?\\s*>";

  private static final Pattern HTTP_SCRIPT_PATTERN = Pattern.compile(HTTP_SCRIPT_REG_EXP, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  private static final Pattern HTTP_REFRESH_PATTERN = Pattern.compile(HTTP_REFRESH_REG_EXP, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  private static final Pattern HTTP_META_PATTERN = Pattern.compile(HTTP_META_REG_EXP, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  /**
   * Gets the DATA stream of the report from Report Engine.
   * If authentication of the given credentials succeeds and report data is ready
   * method returns InputStream to receive the report data.
   * 
   * @param asURL A string representing the URL. Parsed into a URL object.
   * @param asConnectionName A string represents TradingConnection Name.
   * @param asReportID A string represents Report ID.
   * @param asUsername The user login to the report engine.
   * @param asPassword The user password to the report engine.
   * @param asAccountID The user account_id.
   * @param asLocale The user locale.
   * @param asStartDate - Report date from, or "so".
   * @param asEndDate - Report date till, or "now".
   * @param asExtraParams User defined report parameters.
   * @return InputStream to receive the report data.
   * @exception ReceiverException if the redirect location is missing, or if received a signal to wait for
   * the availability of report data, but the wait was interrupted,
   * or if authorization was failed.
   * @exception MalformedURLException if unknown protocol is specified.
   * @exception IOException if an I/O error occurs.
   * @see ReportReceiver#ERROR_INTERRUPTED
   * @see ReportReceiver#ERROR_AUTHORIZATION_FAILED
   */
  public static InputStream getReport(String asURL, String asConnectionName, String asReportID, String asUsername, String asPassword, String asAccountID, String asLocale, String asStartDate, String asEndDate, String asExtraParams) throws ReceiverException, MalformedURLException, IOException {
    return getReport(asURL, asConnectionName, asReportID, asUsername, asPassword, asAccountID, asLocale, asStartDate, asEndDate, XML_FORMAT, asExtraParams);
  }

  /**
   * Gets the DATA stream of the report from Report Engine.
   * If authentication of the given credentials succeeds and report data is ready
   * method returns InputStream to receive the report data.
   * 
   * @param asURL A string representing the URL. Parsed into a URL object.
   * @param asConnectionName A string represents TradingConnection Name.
   * @param asReportID A string represents Report ID.
   * @param asUsername The user login to the report engine.
   * @param asPassword The user password to the report engine.
   * @param asAccountID The user account_id.
   * @param asLocale The user locale.
   * @param asStartDate - Report date from, or "so".
   * @param asEndDate - Report date till, or "now".
   * @param asOutFormat - Report format, ReportReceiver.XML_FORMAT/DIFFGRAM_FORMAT/HTML_FORMAT/PDF_FORMAT/XLS_FORMAT.
   * @param asExtraParams User defined report parameters.
   * @return InputStream to receive the report data.
   * @exception ReceiverException if the redirect location is missing, or if received a signal to wait for
   * the availability of report data, but the wait was interrupted,
   * or if authorization was failed.
   * @exception MalformedURLException if unknown protocol is specified.
   * @exception IOException if an I/O error occurs.
   * @see ReportReceiver#ERROR_INTERRUPTED
   * @see ReportReceiver#ERROR_AUTHORIZATION_FAILED
   * */
  public static InputStream getReport(String asURL, String asConnectionName, String asReportID, String asUsername, String asPassword, String asAccountID, String asLocale, String asStartDate, String asEndDate, String asOutFormat, String asExtraParams) throws ReceiverException, MalformedURLException, IOException {

    String sURL = asURL;
    if (!sURL.endsWith("/")) { //$NON-NLS-1$
      sURL += "/"; //$NON-NLS-1$
    }
    // Every required value goes through URLEncoder, so none of them may be null.
    sURL += "?signal=get_report&" + //$NON-NLS-1$
        "report_name=" + URLEncoder.encode(asReportID, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&account=" + URLEncoder.encode(asAccountID, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&lc=" + URLEncoder.encode(asLocale, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&cn=" + URLEncoder.encode(asConnectionName, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&from=" + URLEncoder.encode(asStartDate, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&till=" + URLEncoder.encode(asEndDate, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&outFormat=" + URLEncoder.encode(asOutFormat, "UTF-8") + //$NON-NLS-1$ //$NON-NLS-2$
        "&app_id=API"; //$NON-NLS-1$
    // Extra parameters are appended as given, with no encoding. They must already be URL-encoded
    // and joined with "&".
    if (asExtraParams != null) {
      sURL += "&" + asExtraParams; //$NON-NLS-1$
    }

    // Checks run in a fixed order: 401 first, then the server error header, then the redirect. An
    // authorization failure is reported as such even when an error header is also present.
    HttpURLConnection urlConn = openConnection(sURL, asUsername, asPassword);
    handleAuthorization(urlConn);

    handleFXPAError(urlConn);

    // Only 302 counts as a redirect. openConnection turns off automatic following, so each hop is
    // opened here and carries the credentials and the session cookie again.
    boolean bRedirection = (urlConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP);
    if (bRedirection) {
      sURL = urlConn.getHeaderField("Location"); //$NON-NLS-1$
      if (sURL==null) {
        throw new ReceiverException(ERROR_NO_REDIRECT_LOCATION); 
      }
    }

    // The session cookie comes only from the first response. If it is absent, later requests send
    // "JSESSIONID=null".
    String sCookie = getSessionCookie(urlConn.getHeaderField("Set-Cookie"));  //$NON-NLS-1$

    if (bRedirection) {
      urlConn = openConnection(sURL,asUsername, asPassword);
      urlConn.addRequestProperty("Cookie", SESSION_COOKIE + "=" + sCookie); //$NON-NLS-1$ //$NON-NLS-2$
      // Follows 302 responses with the same cookie until a different code arrives, pausing 200 ms
      // after each new connection.
      while (urlConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
        urlConn = openConnection(urlConn.getHeaderField("Location"), asUsername, asPassword); //$NON-NLS-1$
        urlConn.addRequestProperty("Cookie", SESSION_COOKIE + "=" + sCookie); //$NON-NLS-1$ //$NON-NLS-2$
        try {
          Thread.sleep(200);
        } catch(InterruptedException e) {
          throw new ReceiverException(ERROR_INTERRUPTED);
        }
      }
      // The last hop of the chain gets the same checks as the first response.
      handleAuthorization(urlConn);
      handleFXPAError(urlConn);
    }
    // While the server marks a response as intermediate, the report is not ready. The page is
    // read, the wait and the next URL are taken from it, and the request is repeated.
    while (urlConn.getHeaderField(FXRE_INTERMEDIATE_HEADER)!=null) {
      // The whole body is joined into one string with the line breaks dropped, so a tag split
      // across lines still matches.
      BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
      String sContent = "";
      String sLine = "";
      while((sLine = br.readLine()) != null) sContent += sLine;
      br.close();

      URL newURL = urlConn.getURL();
      // Waits 1000 ms by default when neither the page nor a Refresh header gives a delay. The
      // same URL is then requested again.
      long lDelay = DELAY_TIMEOUT;

    // <body onLoad="setTimeout('document.location.replace(document.location.href);',1000)">
      Matcher m = HTTP_SCRIPT_PATTERN.matcher(sContent);
      // The script form gives its delay in milliseconds and reloads the same URL, e.g.
      // setTimeout(...,1000) waits 1000 ms.
      if (m.find()) {
        lDelay = Integer.parseInt(m.group(2));
      } else {
          // The meta refresh gives seconds and a new URL, e.g. content="5; url=..." waits 5000 ms.
          // The URL must be absolute for new URL to accept it.
          m = HTTP_META_PATTERN.matcher(sContent);
          if (m.find()) {
            newURL = new URL(m.group(2));
            lDelay = Integer.parseInt(m.group(1)) * 1000;
          } else {
            // The Refresh header is read only when the body matched neither pattern, and it uses
            // the same seconds-and-URL form.
            String sRefreshHeader = urlConn.getHeaderField("Refresh");
            if( sRefreshHeader != null ) {
              m = HTTP_REFRESH_PATTERN.matcher(sRefreshHeader);
              if (m.find()) {
                newURL = new URL(m.group(2));
                lDelay = Integer.parseInt(m.group(1)) * 1000;
              }
            }
          }
      }
      try {
        Thread.sleep(lDelay);
      } catch(InterruptedException e) {
        throw new ReceiverException(ERROR_INTERRUPTED);
      }


      // Each poll opens a new connection, so the session cookie must be added again.
      urlConn = openConnection(newURL, asUsername, asPassword);
      urlConn.addRequestProperty("Cookie", SESSION_COOKIE + "=" + sCookie); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // The final response gets the same checks as the first one before its body is handed back.
    handleAuthorization(urlConn);

    handleFXPAError( urlConn );

    // The caller owns the returned stream and must close it.
    return urlConn.getInputStream();
  }

  /**
   * If server returned "401 Unauthorized" error code,
   * throw an exception with ERROR_AUTHORIZATION_FAILED message.
   */
  private static void handleAuthorization( HttpURLConnection aConnection ) throws ReceiverException, IOException {
    // Only 401 is treated here. Other error codes pass on to later steps.
    if( aConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {
      throw new ReceiverException( ERROR_AUTHORIZATION_FAILED );
    }
  }

  /**
   * If server reports an error, throw an exception with the error message.
   */
  private static void handleFXPAError( HttpURLConnection aConnection ) throws ReceiverException, IOException {

    // The header value becomes the message ID. A key known to the bundle is translated, and any
    // other value shows as sent.
    String sFxpaError = aConnection.getHeaderField( FXPA_ERROR_HEADER );
    if( sFxpaError != null ) {
        throw new ReceiverException( sFxpaError );
    }
  }

  /**
   * Open an URLConnection for this URL.
   */
  private static HttpURLConnection openConnection(String asURL, String asUsername, String asPassword) throws MalformedURLException, IOException {
    // Only spaces are escaped here. Any other character must already be encoded.
    return openConnection(new URL(asURL.replaceAll(" ", "%20")), asUsername, asPassword); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Open an URLConnection for this URL.
   */
  private static HttpURLConnection openConnection(URL aURL, String asUsername, String asPassword) throws MalformedURLException, IOException {
    HttpURLConnection urlConn = (HttpURLConnection) aURL.openConnection();
    // Redirects are followed by hand in getReport, so that every hop carries the Authorization
    // header and the cookie.
    urlConn.setInstanceFollowRedirects(false);
  
    // Credentials are built as the user name, ":", and the MD2 digest of the password, then
    // Base64t-encoded into a Basic header.
    byte[] abPlainCredentials = new StringBuffer().append(asUsername).append(":").append(new MD2().getDigest(asPassword)).toString().getBytes(); //$NON-NLS-1$
    byte[] abCipherCredentials = Base64t.encode(abPlainCredentials, abPlainCredentials.length);
    urlConn.addRequestProperty("Authorization", new StringBuffer().append("Basic ").append(new String(abCipherCredentials)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
  
    if ("https".equalsIgnoreCase(aURL.getProtocol())) { //$NON-NLS-1$
      // The name is fixed to "none". For that name the factory yields no verifier, so nothing is
      // bound and the "all" branch does not run.
      String sSllTrustVerifier = "none"; //$NON-NLS-1$
      TrustVerifierFactory factory = TrustVerifierFactory.getInstance(sSllTrustVerifier);
      if (factory != null) {
        ITrustVerifier verifier = factory.getVerifier();
        if (verifier != null) {
          try {
            verifier.bindToConnection(urlConn);
            if ("all".equalsIgnoreCase(sSllTrustVerifier)) { //$NON-NLS-1$
              verifier.disableHostnameVerification(urlConn);
            }
          } catch(Exception e) {
            // A failure while binding is printed, and the connection is still returned and used.
            e.printStackTrace();
          }
        }
      }
    }

    return urlConn;
  }

  /**
   * Get JSESSIONID cookie value
   */
  private static String getSessionCookie(String asSetCookieString) throws MalformedURLException, IOException {
    // Returns null when the header or the cookie is absent.
    String sResult = null;
    if (asSetCookieString!=null) {
      // Takes the first occurrence of the name and skips it plus "=", e.g. "JSESSIONID=abc;
      // Path=/" gives "abc".
      int iStartIdx = asSetCookieString.indexOf(ReportReceiver.SESSION_COOKIE);
      if (iStartIdx != -1) {
        iStartIdx += ReportReceiver.SESSION_COOKIE.length()+1;
        int iEndIdx = asSetCookieString.indexOf(';', iStartIdx);
        // Without a ';' the value runs to the end of the string.
        if (iEndIdx == -1) {
          sResult = asSetCookieString.substring(iStartIdx);
        } else {
          sResult = asSetCookieString.substring(iStartIdx, iEndIdx);
        }
      }
    }
    return sResult;
  }

}
