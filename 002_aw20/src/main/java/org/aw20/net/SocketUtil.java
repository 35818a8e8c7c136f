package org.aw20.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtil {

	/**
	 * True when a TCP connection to host:port opens within timeoutMs; the connection is closed again.
	 */
	public static boolean isRemotePortAlive( String host, int port, int timeoutMs ){
		Socket socket = new Socket();
		try {
			socket.connect( new InetSocketAddress( host, port ), timeoutMs );
			return true;
		} catch ( IOException e ) {
			return false;
		} finally {
			try {
				socket.close();
			} catch ( IOException ignored ) {
			}
		}
	}
}
