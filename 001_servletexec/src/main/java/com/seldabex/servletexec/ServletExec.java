package com.seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The static side of the container: where it runs, its document roots, its MIME table, its log
 * and the shutdown flag.
 */
public class ServletExec {
  /**
   * The working directory.
   */
  public static String WD = System.getProperty("user.dir");
  public static String OS = System.getProperty("os.name");
  public static String FS = File.separator;
  public static final String VERSION = "1.0";
  public static String groupName = null;
  /**
   * Set to stop the server; the listener polls it.
   */
  public static volatile boolean shutdown = false;

  private static String serverInfo;
  private static final Map<String, String> mimeTable = new HashMap<String, String>();
  private static int initStatus = -1;
  private static PrintStream origOut;
  private static PrintStream origErr;
  private static PrintStream log;

  public static void addDocRoot(String root) {
    SERequest.root.add(root);
  }

  /**
   * Additional roots are searched after the document roots.
   */
  public static void addAdditionalDocRoot(String root) {
    SERequest.addlRoot.add(root);
  }

  /**
   * Decodes a comma-separated list of addresses: [0] holds the IPv4 ones, one int each, [1] the
   * IPv6 ones, four ints each.
   */
  public static int[][] DecodeAllow(String list) {
    List<Integer> ipv4 = new ArrayList<Integer>();
    List<Integer> ipv6 = new ArrayList<Integer>();
    for (String address : list.split(",")) {
      if (address.trim().length() == 0) {
        continue;
      }
      try {
        int[] ints = HttpServerRequest.toInts(InetAddress.getByName(address.trim()));
        for (int i : ints) {
          (ints.length == 1 ? ipv4 : ipv6).add(i);
        }
      } catch (UnknownHostException e) {
        System.out.println("Ignoring the -allow address " + address + ": " + e.getMessage());
      }
    }
    return new int[][] { toArray(ipv4), toArray(ipv6) };
  }

  private static int[] toArray(List<Integer> list) {
    int[] a = new int[list.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = list.get(i);
    }
    return a;
  }

  /**
   * Keeps the server info, builds the extension-to-MIME table from "type,ext;type,ext;..." and
   * sends System.out and System.err to logs/server.log in the home directory, the parent of
   * prefDir.
   */
  public static void Init(String info, String mimeTypes, String prefDir, String servletsDir) {
    serverInfo = info;
    for (String pair : mimeTypes.split(";")) {
      int comma = pair.indexOf(',');
      if (comma > 0) {
        mimeTable.put(pair.substring(comma + 1).trim().toLowerCase(), pair.substring(0, comma).trim());
      }
    }
    File logs = new File(new File(prefDir).getAbsoluteFile().getParentFile(), "logs");
    logs.mkdirs();
    try {
      log = new PrintStream(new FileOutputStream(new File(logs, "server.log"), true), true);
    } catch (IOException e) {
      System.out.println("Failed to open the log: " + e.getMessage());
      initStatus = 1;
      return;
    }
    origOut = System.out;
    origErr = System.err;
    System.setOut(log);
    System.setErr(log);
    initStatus = 0;
  }

  public static int getInitStatus() {
    return initStatus;
  }

  public static String getServerInfo() {
    return serverInfo;
  }

  /**
   * The MIME type for a file name by its extension; application/octet-stream when unknown.
   */
  public static String getMimeType(String fileName) {
    String type = mimeTable.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
    return (type == null) ? "application/octet-stream" : type;
  }

  /**
   * Sets the shutdown flag and closes the log, sending output back to the console.
   */
  public static void Shutdown() {
    shutdown = true;
    if (log != null) {
      System.setOut(origOut);
      System.setErr(origErr);
      log.close();
      log = null;
    }
  }

  public static void logException(Throwable t) {
    t.printStackTrace();
  }

  /**
   * Prints to the console as it was before Init redirected System.out.
   */
  public static void outputToOrigOutStream(String msg) {
    (origOut != null ? origOut : System.out).println(msg);
  }
}
