package com.seldabex.servletexec;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the adapter port for the requests that a web-server adapter forwards, unchanged, and
 * hands each connection to a Responder of the server's thread pool.
 */
public class ServletExecAdapterListener extends PortListener implements Runnable {
  private int port;
  private ServerSocket serverSocket;
  private volatile boolean listening = false;

  public void setPort(String portAsString) {
    port = Integer.parseInt(portAsString);
  }

  public void startListening() throws IOException {
    serverSocket = new ServerSocket(port);
    listening = true;
    Thread thread = new Thread(this, ProductInfo.PRODUCT_NAME + ' ' + ProductInfo.EDITION + ": adapter listener: port=" + port);
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    while (listening) {
      try {
        Socket socket = serverSocket.accept();
        Responder thread = ServletExecServer.threadPool.getThread();
        if (thread != null) {
          thread.setSocket(socket);
          thread.startThread();
        } else {
          socket.close();
        }
      } catch (IOException e) {
        if (listening) {
          ServletExec.logException(e);
        }
      }
    }
  }

  public void stopListening() {
    listening = false;
    try {
      serverSocket.close();
    } catch (IOException e) {
      // ignore errors closing the socket
    }
  }

  /**
   * Prints the document roots, then the additional ones, to the log and the console.
   */
  public static void displayDocRoots() {
    StringBuffer buf = new StringBuffer();
    for (String root : SERequest.root) {
      buf.append("Document root: ").append(root).append('\n');
    }
    for (String root : SERequest.addlRoot) {
      buf.append("Additional document root: ").append(root).append('\n');
    }
    String msg = buf.toString().trim();
    System.out.println(msg);
    ServletExec.outputToOrigOutStream(msg);
  }
}
