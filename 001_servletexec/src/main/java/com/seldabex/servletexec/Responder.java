package com.seldabex.servletexec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A pooled worker thread. Given a socket, it reads one request, answers GET and HEAD with the
 * file the request names, writes an access-log line, closes the connection and goes back to its
 * pool.
 */
public class Responder extends Thread {
  ThreadPool pool;
  private Socket socket = null;
  private boolean released = false;

  public Responder() {
    setDaemon(true);
  }

  public synchronized void setSocket(Socket socket) {
    this.socket = socket;
  }

  /**
   * Wakes the thread to answer the socket it was given.
   */
  public synchronized void startThread() {
    notifyAll();
  }

  /**
   * Ends the thread once it is idle.
   */
  synchronized void release() {
    released = true;
    notifyAll();
  }

  public void run() {
    while (true) {
      Socket s;
      synchronized (this) {
        while ((socket == null) && !released) {
          try {
            wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (socket == null) {
          return;
        }
        s = socket;
      }
      respond(s);
      synchronized (this) {
        socket = null;
      }
      pool.returnThread(this);
    }
  }

  private void respond(Socket s) {
    try {
      SERequest request = new SERequest(s);
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      File file = null;
      int status;
      if (!request.isAllowed()) {
        status = 403;
      } else if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
        status = 501;
      } else {
        file = request.getFile();
        status = (file == null) ? 404 : 200;
      }
      byte[] body = (file != null) ? Files.readAllBytes(file.toPath()) : (status + " " + reason(status) + "\n").getBytes("ISO-8859-1");
      String headers = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
        + "Server: " + ServletExec.getServerInfo() + "\r\n"
        + "Content-Type: " + ((file != null) ? ServletExec.getMimeType(file.getName()) : "text/plain") + "\r\n"
        + "Content-Length: " + body.length + "\r\n"
        + "Connection: close\r\n\r\n";
      out.write(headers.getBytes("ISO-8859-1"));
      if (!request.method.equals("HEAD")) {
        out.write(body);
      }
      out.flush();
      ServletExecServer.getAccessLogger().log(s.getInetAddress().getHostAddress(), request.requestLine, status, request.method.equals("HEAD") ? 0 : body.length);
    } catch (IOException e) {
      // the client went away or sent no request
    } finally {
      try {
        s.close();
      } catch (IOException e) {
        // ignore errors closing the socket
      }
    }
  }

  private static String reason(int status) {
    switch (status) {
      case 200: return "OK";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      default: return "Not Implemented";
    }
  }
}
