// Stand-in for the host program that embeds the built-in web server; that host is not part of
// this repository. It starts the server as ServletExecServer.main does, with itself as the host
// class that initServer expects, and sets the shutdown flag when "stop" arrives on standard input.
package com.seldabex.webserver;

import com.seldabex.servletexec.ServletExec;
import com.seldabex.servletexec.ServletExecServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BlueDragon extends ServletExecServer {

  public static void main(String[] args) {
    seServer = new BlueDragon();
    if (seServer.initServer(args)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      try {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          if (line.trim().equals("stop")) {
            ServletExec.shutdown = true;
            break;
          }
        }
      } catch (IOException e) {
        // standard input is gone; the server runs on
      }
    }
  }
}
