package com.pridaria.reports.http;

import java.util.Hashtable;

/**
 * Creates trust verifier by given name.
 * If verifier with given name can'be established then returns null.
 */
public class TrustVerifierFactory {

  private static final String TRUST_ALL = "all";
  private static final String TRUST_NONE = "none";

  /**
   * Stored for names that failed, so each failing name is tried only once. It is compared by
   * identity.
   */
  private static final Boolean CANNOT_BE_INSTANCED = new Boolean(true);
  private static Hashtable cTrustVerifierFactories = new Hashtable();

  private Class mTrustVerifierClass = null;

  /**
   * Constructor.
   * Checks if appropriate class can be instanced.
   * If factory or trust verifier with given name can't be established constructor throws
   * an exception.
   *
   * @param asSllTrustVerifier trust verifier name
   */
  private TrustVerifierFactory(String asSllTrustVerifier) throws Exception {
    // "none" gives a factory with no class, and its getVerifier returns null.
    if (!TRUST_NONE.equals(asSllTrustVerifier)) {
      // The name maps to a class in this package by upper-casing, e.g. "all" gives
      // ALLTrustVerifier.
      mTrustVerifierClass = Class.forName(new StringBuffer().
                                          append("com.pridaria.reports.http.").
                                          append(asSllTrustVerifier.toUpperCase()).
                                          append("TrustVerifier").
                                          toString());
      // The class must have a static no-argument canBeInstanced that returns a Boolean. A false
      // result makes the name fail.
      if (!((Boolean)mTrustVerifierClass.getMethod("canBeInstanced", null).invoke(null, null)).booleanValue()) {
        throw new Exception(new StringBuffer().
                              append("Verifier ").
                              append(asSllTrustVerifier).
                              append(" can't be instanced").
                            toString());
      }
    }
  }

  /**
   * Returns the factory for given name, or null if factory can't be instanced
   * or can't create trust verifier for given name.
   *
   * If name is null, "all" name is used.
   */
  public static TrustVerifierFactory getInstance(String asSllTrustVerifier) {
    // A null name means "all".
    String sSllTrustVerifier = (asSllTrustVerifier == null? TRUST_ALL : asSllTrustVerifier);
    // The lookup and the put are separate calls, so two threads may each build a factory for one
    // name. The later put is the one kept.
    Object res = cTrustVerifierFactories.get(sSllTrustVerifier);
    if (res == null) {
      res = CANNOT_BE_INSTANCED;
      try {
        res = new TrustVerifierFactory(sSllTrustVerifier);
      } catch (Exception e) {
        e.printStackTrace();
      }
      cTrustVerifierFactories.put(sSllTrustVerifier, res);
    }
    return (res == CANNOT_BE_INSTANCED? null : (TrustVerifierFactory)res);
  }

  /**
   * Creates trust verifiers for given name.
   *
   * @return trust verifier or null if verifier can't be established.
   */
  public ITrustVerifier getVerifier() {
    ITrustVerifier res = null;
    if (mTrustVerifierClass != null) {
      try {
        // Needs a public no-argument constructor. If creation fails, the result is null.
        res = (ITrustVerifier)mTrustVerifierClass.newInstance();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return res;
  }
}
