package com.pridaria.reports.http;

import com.pridaria.reports.https.SSLAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

/**
 * Trust verifier that accepts all certificates, using SSL adapter classes loaded by reflection.
 */
public class ALLTrustVerifier implements ITrustVerifier {

  private static Class cTrustAdapterClass = null;
  private static Class cAllTrustVerifierClass = null;
  private static Constructor cTrustAdapterConstructor = null;
  private static Method cTrustAdapterBindMethod = null;
  private static Method cTrustAdapterDisableHVMethod = null;
  private static boolean cCanBeInstanced = false;
  private static Object cAdapter = null;

static {
  // Any failure here leaves cCanBeInstanced false. TrustVerifierFactory reads that flag through
  // canBeInstanced and then gives up on this name.
  try {
    cTrustAdapterClass = Class.forName("com.pridaria.reports.https.SSLAdapter");
    cAllTrustVerifierClass = Class.forName("com.pridaria.reports.https.AllTrustVerifier");
    Class trustVerifierInterface = Class.forName("com.pridaria.reports.https.ISSLVerifier");
    
    // The adapter is built from an ISSLVerifier and an int mode.
    cTrustAdapterConstructor = cTrustAdapterClass.getConstructor(new Class[] { trustVerifierInterface, int.class});
    cTrustAdapterBindMethod = cTrustAdapterClass.getMethod("bindToConnection", new Class[] { URLConnection.class });
    cTrustAdapterDisableHVMethod = cTrustAdapterClass.getMethod("disableHostnameVerification", new Class[] { URLConnection.class });
    cCanBeInstanced = true;
  } catch(Exception e) {
    e.printStackTrace();
  }
}
  
  /**
   * Returns true if this class can be instanced.
   */
  public static boolean canBeInstanced() {
    return cCanBeInstanced;
  }
  
  /**
   * Installs trust-all SSL adapter on a given URLConnection.
   * All certificates will be accepted.
   *
   * @param aConnection connection to install trust-all SSL adapter
   */
  public void bindToConnection(URLConnection aConnection) throws GeneralSecurityException {
    try {
      // When a reflected method is missing, these calls do nothing.
      if (cTrustAdapterBindMethod != null) {
        checkAdpaterExistance();
        cTrustAdapterBindMethod.invoke(cAdapter, new Object[] { aConnection });
      }
    } catch (InvocationTargetException e) {
      // Only a GeneralSecurityException thrown by the adapter reaches the caller. Other failures
      // are printed and dropped.
      Throwable thr = e.getTargetException();
      if (thr instanceof GeneralSecurityException) throw (GeneralSecurityException)thr;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Disables hostname verification functionality on a given connection.
   * If the adapter method is unavailable this method does nothing.
   *
   * @param aConnection connection for which hostname verification will be disabled
   */
    public void disableHostnameVerification(URLConnection aConnection) throws GeneralSecurityException {
      try {
        if (cTrustAdapterDisableHVMethod != null) {
          checkAdpaterExistance();
          cTrustAdapterDisableHVMethod.invoke(cAdapter, new Object[] { aConnection });
        }
      } catch (InvocationTargetException e) {
        Throwable thr = e.getTargetException();
        if (thr instanceof GeneralSecurityException) throw (GeneralSecurityException)thr;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Synchronized so that concurrent first calls create a single adapter. That adapter is shared
     * by all instances and connections.
     */
    private static synchronized void checkAdpaterExistance() throws Exception {
      if (cAdapter == null) {
        Object verifier = cAllTrustVerifierClass.newInstance();
        // Created lazily on first use, with the mode SSLAdapter.VERIFIER_ONLY.
        cAdapter = cTrustAdapterConstructor.newInstance(new Object[] { verifier, new Integer(SSLAdapter.VERIFIER_ONLY) });
      }
    }
  }
