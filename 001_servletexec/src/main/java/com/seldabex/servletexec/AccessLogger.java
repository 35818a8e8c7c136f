/*
 * Appends one common-log style line per request to access.log in the settings' access-logs folder,
 * such as client - - [time] "GET /index.html HTTP/1.1" 200 9. The constructor opens the writer
 * once, and log and Shutdown share it under the object's lock.
 */
package com.seldabex.servletexec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line per request to access.log in the access logs folder: client, time, request
 * line, status and bytes sent.
 */
public class AccessLogger {
  private PrintWriter writer = null;
  /**
   * SimpleDateFormat is not thread-safe on its own, and only log uses it, inside the lock.
   */
  private final SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

  public AccessLogger(WebServerSettings settings) {
    try {
      writer = new PrintWriter(new FileWriter(new File(settings.getAccessLogsDir(), "access.log"), true), true);
    } catch (IOException e) {
      ServletExec.logException(e);
    }
  }

  public synchronized void log(String client, String requestLine, int status, long bytes) {
    if (writer != null) {
      writer.println(client + " - - [" + df.format(new Date()) + "] \"" + requestLine + "\" " + status + " " + bytes);
    }
  }

  public synchronized void Shutdown() {
    if (writer != null) {
      writer.close();
      writer = null;
    }
  }
}
