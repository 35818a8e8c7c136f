package com.seldabex;

/**
 * Facts about the environment the server runs in.
 */
public class Environment {

  /**
   * True when a web-server adapter is installed, told by the system property
   * com.seldabex.adapterInstalled=true.
   */
  public static boolean isAdapterInstalled() {
    return Boolean.getBoolean("com.seldabex.adapterInstalled");
  }
}
