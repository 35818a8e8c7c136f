package com.seldabex.servletexec;

import java.util.ResourceBundle;

/**
 * Status and error messages, read from messages.properties.
 */
public class StatusMsg {
  private static final ResourceBundle messages = ResourceBundle.getBundle("com.seldabex.servletexec.messages");

  public static String getMessage(String key) {
    return messages.getString(key);
  }
}
