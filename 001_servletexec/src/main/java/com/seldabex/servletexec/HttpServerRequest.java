package com.seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One HTTP/1.x request read from a socket: its request line and headers.
 */
public class HttpServerRequest {
  /**
   * The addresses allowed to connect (see ServletExec.DecodeAllow); when both are null every
   * address is.
   */
  public static int[] allow_ipv4 = null;
  public static int[] allow_ipv6 = null;

  protected final Socket socket;
  protected final String requestLine;
  protected final String method;
  protected final String uri;

  public HttpServerRequest(Socket socket) throws IOException {
    this.socket = socket;
    InputStream in = socket.getInputStream();
    requestLine = readLine(in);
    if (requestLine == null) {
      throw new EOFException("connection closed before a request was sent");
    }
    String[] parts = requestLine.split(" ");
    method = parts[0];
    uri = (parts.length > 1) ? parts[1] : "/";
    // the headers are read to the blank line that ends them
    String header = readLine(in);
    while ((header != null) && (header.length() > 0)) {
      header = readLine(in);
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c = in.read();
    if (c == -1) {
      return null;
    }
    while ((c != -1) && (c != '\n')) {
      if (c != '\r') {
        line.write(c);
      }
      c = in.read();
    }
    return line.toString("ISO-8859-1");
  }

  /**
   * An address as ints: one for IPv4, four for IPv6.
   */
  static int[] toInts(InetAddress address) {
    byte[] b = address.getAddress();
    int[] ints = new int[b.length / 4];
    for (int i = 0; i < ints.length; i++) {
      ints[i] = ((b[4 * i] & 0xFF) << 24) | ((b[4 * i + 1] & 0xFF) << 16) | ((b[4 * i + 2] & 0xFF) << 8) | (b[4 * i + 3] & 0xFF);
    }
    return ints;
  }

  /**
   * True when no allow list is set or the client's address is on one.
   */
  public boolean isAllowed() {
    if ((allow_ipv4 == null) && (allow_ipv6 == null)) {
      return true;
    }
    int[] client = toInts(socket.getInetAddress());
    int[] list = (client.length == 1) ? allow_ipv4 : allow_ipv6;
    for (int i = 0; (list != null) && (i + client.length <= list.length); i += client.length) {
      if (Arrays.equals(client, 0, client.length, list, i, i + client.length)) {
        return true;
      }
    }
    return false;
  }
}
