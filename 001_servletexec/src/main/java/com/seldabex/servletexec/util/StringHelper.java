package com.seldabex.servletexec.util;

public class StringHelper {

  /**
   * True when the string is null, empty or only white space.
   */
  public static boolean isWhiteSpace(String s) {
    return (s == null) || (s.trim().length() == 0);
  }
}
