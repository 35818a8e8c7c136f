/*
 * Holds the built-in web server's settings as string properties. The constructor fills in
 * defaults, then lays over them whatever entries an existing XML properties file holds, and each
 * getter parses its value on every call. write stores the whole set, defaults included, back to
 * the same file.
 */
package com.seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

/**
 * The settings of the built-in web server, kept in webserver.xml in the XML form of
 * java.util.Properties. Settings the file does not hold keep their defaults.
 */
public class WebServerSettings {
  private final String settingsFile;
  private final Properties props = new Properties();

  public WebServerSettings(String settingsFile, String accessLogsDir, String keyStoreFile) {
    this.settingsFile = settingsFile;
    // Defaults go in first because loadFromXML only puts the keys the file names, so a file
    // holding just port keeps the other thirteen defaults.
    props.setProperty("port", "8080");
    props.setProperty("backlog", "50");
    props.setProperty("ssl", "false");
    // 0 = no client auth, 1 = client auth optional, 2 = client auth required
    props.setProperty("sslClientAuth", "0");
    props.setProperty("keyStoreType", "JKS");
    props.setProperty("keyStoreFile", keyStoreFile);
    props.setProperty("keyStorePass", "changeit");
    props.setProperty("keyPass", "changeit");
    props.setProperty("sslProtocol", "TLS");
    props.setProperty("sslAlgorithm", KeyManagerFactory.getDefaultAlgorithm());
    props.setProperty("accessLogsDir", accessLogsDir);
    props.setProperty("minThreads", "5");
    props.setProperty("maxThreads", "50");
    // in minutes
    props.setProperty("shutdownWaitPeriod", "1");
    File file = new File(settingsFile);
    // A missing file is not an error, and every setting keeps its default.
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        props.loadFromXML(in);
      } catch (IOException e) {
        // A file that cannot be read or parsed is reported on the console, and the server goes on
        // with whatever the properties then hold.
        System.out.println("Failed to read " + file.getAbsolutePath() + ": " + e.getMessage());
      }
    }
  }

  /**
   * Writes every setting to webserver.xml.
   */
  public void write() {
    // FileOutputStream truncates the file first, so the earlier content is replaced by the full
    // current set.
    try (OutputStream out = new FileOutputStream(settingsFile)) {
      props.storeToXML(out, "built-in web server settings");
    } catch (IOException e) {
      System.out.println("Failed to write " + settingsFile + ": " + e.getMessage());
    }
  }

  private int getInt(String key) {
    // Values are trimmed, so an entry of " 8080 " parses to 8080; an empty or non-numeric value
    // throws NumberFormatException from whichever getter asked for it.
    return Integer.parseInt(props.getProperty(key).trim());
  }

  public int getPort() {
    return getInt("port");
  }

  public void setPort(int port) {
    props.setProperty("port", String.valueOf(port));
  }

  public int getBackLog() {
    return getInt("backlog");
  }

  public void setBackLog(int backlog) {
    props.setProperty("backlog", String.valueOf(backlog));
  }

  public boolean getSSL() {
    // parseBoolean gives true only for the text true in any letter case, so any other value, such
    // as yes, leaves SSL off.
    return Boolean.parseBoolean(props.getProperty("ssl").trim());
  }

  public int getSSLClientAuth() {
    return getInt("sslClientAuth");
  }

  public String getSSLKeyStoreType() {
    return props.getProperty("keyStoreType");
  }

  public String getSSLKeyStoreFile() {
    return props.getProperty("keyStoreFile");
  }

  public String getSSLKeyStorePass() {
    return props.getProperty("keyStorePass");
  }

  public String getSSLKeyPass() {
    return props.getProperty("keyPass");
  }

  public String getSSLProtocol() {
    return props.getProperty("sslProtocol");
  }

  public String getSSLAlgorithm() {
    return props.getProperty("sslAlgorithm");
  }

  public String getAccessLogsDir() {
    return props.getProperty("accessLogsDir");
  }

  public int getMinThreads() {
    return getInt("minThreads");
  }

  public int getMaxThreads() {
    return getInt("maxThreads");
  }

  public int getShutdownWaitPeriod() {
    return getInt("shutdownWaitPeriod");
  }
}
