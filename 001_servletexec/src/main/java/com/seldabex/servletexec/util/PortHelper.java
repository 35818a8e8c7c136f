package com.seldabex.servletexec.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PortHelper {

  /**
   * True for a TCP port number, 1 to 65535.
   */
  public static boolean isValidPortValue(int port) {
    return (port >= 1) && (port <= 65535);
  }

  /**
   * Returns this host's address, or null when it can't be found.
   */
  public static String getLocalIP() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }
}
