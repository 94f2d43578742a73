/*
 * Signals a rejected trust check. It keeps a wrapped cause in its own field, which getCause
 * returns, and the no-argument form carries a fixed message used when a session has no peer chain.
 */
package com.pridaria.reports.https;

import java.security.GeneralSecurityException;

public class SSLVerifierException extends GeneralSecurityException {
  private Throwable cause;

  public SSLVerifierException() {
    super("No trust material -- trust verification failed");
  }

  public SSLVerifierException(Throwable cause) {
    // The cause must be non-null, since its message becomes this exception's message.
    super(cause.getMessage());
    this.cause = cause;
  }

  public SSLVerifierException(String message) {
    super(message);
  }

  public SSLVerifierException(String message, Throwable cause) {
    super(message);
    this.cause = cause;
  }

  public Throwable getCause() {
    return this.cause;
  }

}
