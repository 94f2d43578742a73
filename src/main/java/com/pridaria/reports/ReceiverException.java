package com.pridaria.reports;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Signals that particular exception of execution has occurred. 
 * Loads error messages from ResourceBundle.
 */
public class ReceiverException extends Exception{
  
  /** Resources Base Name */
  private static String BASE_NAME = "com.pridaria.reports.resources.Messages"; //$NON-NLS-1$

  /** ResourceBundle to load error description by message ID */
  private static ResourceBundle moBundle = null;

  /** Message ID */
  private String msMessageID = null;

  static {
    try {
      moBundle = ResourceBundle.getBundle(BASE_NAME);
    } catch(MissingResourceException e) {
      // without the bundle the message ID itself is used as the message
    }
  }

  /**
   * Create a new ReceiverException object.
   * @param asMessageID error ID property in resources Messages.properties.
   */
  public ReceiverException(String asMessageID) {
    super(asMessageID);
    // A null ID is stored as the text "null" so getMessage can look it up without passing null to
    // the bundle.
    msMessageID = (asMessageID != null) ? asMessageID : "null";
  }

  /**
   * Get message description by ID from ResourceBundle.
   * @return exception message description.
   */
  public String getMessage() {
    // Falls back to the ID itself when the bundle did not load or has no such key. Text sent by
    // the server, used as an ID, therefore shows as sent.
    return (moBundle != null && moBundle.containsKey(msMessageID)) ? moBundle.getString(msMessageID) : msMessageID;
  }

}
