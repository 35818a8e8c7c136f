/*
 * Runs the server end to end. Each test starts a separate JVM in a temporary home folder, gives it
 * command-line options and sometimes a webserver.xml, then talks to it over real sockets and
 * checks its console output and log files. A reader thread copies each output line into out, which
 * await polls. A stop line on the child's standard input shuts it down, and tearDown kills any
 * child a failed test leaves behind.
 */
package com.seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the server through the host stand-in, as a JVM of its own in a temporary home. */
public class ServletExecServerTest {

	/**
	 * The main class that start launches; tests that need another main call launch themselves.
	 */
	static final String HOST = "com.seldabex.webserver.BlueDragon";
	static final String BIN = System.getProperty( "java.home" ) + "/bin/";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File home, docs;
	int port;
	Process p;
	/**
	 * The reader thread adds to this list while await reads it, so both lock on it.
	 */
	final List<String> out = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		home = tmp.newFolder( "home" );
		docs = tmp.newFolder( "docs" );
		Files.write( new File( docs, "index.html" ).toPath(), "<p>hi</p>".getBytes() );
		port = freePort();
	}

	@After
	public void tearDown() {
		if ( p != null )
			p.destroyForcibly();
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the operating system pick an unused port, and closing the socket
		// frees that port for the child.
		try ( ServerSocket s = new ServerSocket( 0 ) ) {
			return s.getLocalPort();
		}
	}

	void launch( String jvmOption, String main, String... args ) throws IOException {
		// The child's class path holds the main and test classes, so test-only classes such as
		// PausingHost can be its main; the export opens the JDK's internal SSL package to
		// class-path code.
		List<String> cmd = new ArrayList<>( Arrays.asList( BIN + "java", "--add-exports", "java.base/sun.security.ssl=ALL-UNNAMED",
				"-cp", new File( "target/classes" ).getAbsolutePath() + File.pathSeparator + new File( "target/test-classes" ).getAbsolutePath() ) );
		if ( jvmOption != null )
			cmd.add( jvmOption );
		cmd.add( main );
		cmd.addAll( Arrays.asList( args ) );
		// Working in home makes the child create its config, servlets and logs folders there, and
		// merging stderr into stdout sends every message to out.
		p = new ProcessBuilder( cmd ).directory( home ).redirectErrorStream( true ).start();
		BufferedReader r = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
		new Thread( () -> {
			try {
				for ( String l = r.readLine(); l != null; l = r.readLine() )
					synchronized ( out ) {
						out.add( l );
					}
			} catch ( IOException e ) {
			}
		}).start();
	}

	void start( String... args ) throws IOException {
		launch( null, HOST, args );
	}

	void await( String text ) throws InterruptedException {
		// Polls up to 200 times at 100 ms, about 20 seconds, and then fails, showing every line
		// seen so far.
		for ( int i = 0; i < 200; i++ ) {
			synchronized ( out ) {
				if ( out.stream().anyMatch( l -> l.contains( text ) ) )
					return;
			}
			Thread.sleep( 100 );
		}
		fail( "no \"" + text + "\" in " + out );
	}

	void stop() throws Exception {
		// The child must exit within 30 seconds of this line.
		p.getOutputStream().write( "stop\n".getBytes() );
		p.getOutputStream().flush();
		assertTrue( p.waitFor( 30, java.util.concurrent.TimeUnit.SECONDS ) );
		await( "is no longer listening on port " + port );
	}

	static String send( Socket s, String request ) throws IOException {
		try ( Socket c = s ) {
			c.getOutputStream().write( request.getBytes() );
			// readAllBytes returns only at end of stream, so this waits for the server to close
			// the connection; a connection closed without an answer gives an empty string.
			return new String( c.getInputStream().readAllBytes() );
		}
	}

	String get( String path ) throws IOException {
		return send( new Socket( "localhost", port ), "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n" );
	}

	void settings( String... kv ) throws IOException {
		File config = new File( home, "config" );
		config.mkdirs();
		// Builds the XML form of java.util.Properties from key and value pairs, which go in
		// unescaped, so they must not hold XML markup characters.
		StringBuilder xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n" );
		for ( int i = 0; i < kv.length; i += 2 )
			xml.append( "<entry key=\"" ).append( kv[i] ).append( "\">" ).append( kv[i + 1] ).append( "</entry>\n" );
		Files.write( new File( config, "webserver.xml" ).toPath(), xml.append( "</properties>\n" ).toString().getBytes() );
	}

	String log( String name ) throws IOException {
		return new String( Files.readAllBytes( new File( home, "logs/" + name ).toPath() ) );
	}

	@Test
	public void startsServesDocumentsAndStops() throws Exception {
		File more = tmp.newFolder( "more" );
		Files.write( new File( more, "extra.txt" ).toPath(), "more".getBytes() );
		start( "-root", docs.getPath(), "-addl", more.getPath(), "-srvrport", "" + port, "-mime", "text/plain,txt" );
		await( "built-in webserver listening on" );
		await( "port " + port + " with SSL disabled" );
		assertTrue( out.get( 0 ).contains( ProductInfo.PRODUCT_NAME ) );
		for ( String dir : new String[] { "config", "servlets", "logs" } )
			assertTrue( dir, new File( home, dir ).isDirectory() );
		// The path climbs out of logs to the settings file, which now records the -srvrport value.
		assertTrue( log( "../config/webserver.xml" ).contains( "<entry key=\"port\">" + port + "</entry>" ) );

		String r = get( "/index.html" );
		// The 9-byte body <p>hi</p> must follow straight after the blank line that ends the
		// headers.
		assertTrue( r, r.startsWith( "HTTP/1.1 200" ) && r.contains( "Content-Type: text/html" ) && r.endsWith( "\r\n\r\n<p>hi</p>" ) );
		r = send( new Socket( "localhost", port ), "HEAD /extra.txt HTTP/1.0\r\n\r\n" );
		// HEAD reports the length of the 4-byte extra.txt from the additional root, but nothing
		// follows the headers.
		assertTrue( r, r.startsWith( "HTTP/1.1 200" ) && r.contains( "Content-Type: text/plain" ) && r.contains( "Content-Length: 4" ) && r.endsWith( "\r\n\r\n" ) );
		// This resolves under docs to tmp/home/config/webserver.xml, a real file, but it lies
		// outside every root, so the answer is 404.
		assertTrue( get( "/../home/config/webserver.xml" ).startsWith( "HTTP/1.1 404" ) );

		// a request in progress is waited for
		Socket slow = new Socket( "localhost", port );
		OutputStream o = slow.getOutputStream();
		// Sending the request line without the blank line that ends the headers leaves the server
		// blocked reading this request.
		o.write( "GET /missing HTTP/1.1\r\n".getBytes() );
		Thread.sleep( 300 );
		p.getOutputStream().write( "stop\n".getBytes() );
		p.getOutputStream().flush();
		await( "is no longer listening on port " + port );
		Thread.sleep( 1500 );
		// Listening has stopped, but the process stays alive while this request is unfinished.
		assertTrue( p.isAlive() );
		// The blank line completes the headers, and /missing is in no root, hence 404.
		assertTrue( send( slow, "\r\n" ).startsWith( "HTTP/1.1 404" ) );
		stop();
		String access = log( "access.log" );
		// The expected byte counts are 9 for <p>hi</p>, 0 for HEAD, and 14 for each 404 body,
		// which is 404 Not Found plus a newline; the third line is the request that climbs out of
		// docs.
		assertTrue( access, access.matches( "(?s)127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET /index.html HTTP/1.1\" 200 9\n.*\"HEAD /extra.txt HTTP/1.0\" 200 0\n.*\" 404 14\n.*\"GET /missing HTTP/1.1\" 404 14\n" ) );
	}

	/** A host that stops the listening through the public method before it shuts the container down. */
	public static class PausingHost {
		public static void main( String[] args ) throws IOException {
			// Only after a successful start does it wait for one line of input.
			if ( new com.seldabex.webserver.BlueDragon().initServer( args ) ) {
				new BufferedReader( new InputStreamReader( System.in ) ).readLine();
				ServletExecServer.stopListening();
				ServletExec.shutdown = true;
			}
		}
	}

	@Test
	public void shutdownAfterListeningStoppedExits() throws Exception {
		launch( null, PausingHost.class.getName(), "-root", docs.getPath(), "-srvrport", "" + port );
		await( "listening on" );
		stop();
	}

	@Test
	public void allowListRefusesOtherAddresses() throws Exception {
		start( "-root", docs.getPath(), "-srvrport", "" + port, "-allow", "127.0.0.1, ::1" );
		await( "listening on" );
		assertTrue( get( "/index.html" ).startsWith( "HTTP/1.1 200" ) );
		Socket other = new Socket( InetAddress.getLoopbackAddress(), port, InetAddress.getByName( "127.0.0.2" ), 0 );
		assertTrue( send( other, "GET /index.html HTTP/1.0\r\n\r\n" ).startsWith( "HTTP/1.1 403" ) );
		stop();
	}

	@Test
	public void servesHttpsAndRequiresClientCertificates() throws Exception {
		File keyStore = new File( tmp.getRoot(), "server.keystore" );
		// keytool creates a self-signed RSA key pair for CN=localhost, and the same store is the
		// client's trust store below.
		Process keytool = new ProcessBuilder( BIN + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret" ).inheritIO().start();
		assertEquals( 0, keytool.waitFor() );
		KeyStore trusted = KeyStore.getInstance( "PKCS12" );
		trusted.load( new FileInputStream( keyStore ), "secret".toCharArray() );
		TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		tmf.init( trusted );
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		// With no key managers, the client trusts the server's certificate but has no certificate
		// of its own to present.
		ctx.init( null, tmf.getTrustManagers(), null );

		// auth takes only 0 and 2: no client auth, then client auth required.
		for ( int auth = 0; auth <= 2; auth += 2 ) {
			out.clear();
			settings( "ssl", "true", "sslClientAuth", "" + auth, "keyStoreFile", keyStore.getPath(), "keyStorePass", "secret", "keyPass", "secret", "port", "" + port );
			start( "-root", docs.getPath() );
			await( "port " + port + " with SSL enabled (" + ( auth == 0 ? "no client auth)" : "client auth required)" ) );
			Socket s = ctx.getSocketFactory().createSocket( "localhost", port );
			if ( auth == 0 ) {
				assertTrue( send( s, "GET /index.html HTTP/1.0\r\n\r\n" ).endsWith( "<p>hi</p>" ) );
			} else {
				try {
					// Without a client certificate the handshake fails, which shows either as an
					// empty answer or as an IOException.
					assertEquals( "", send( s, "GET /index.html HTTP/1.0\r\n\r\n" ) );
				} catch ( IOException closed ) {
				}
			}
			stop();
		}
	}

	@Test
	public void adapterPortServesTheSameDocuments() throws Exception {
		int adapterPort = freePort();
		// The system property marks an adapter as installed, and -port then gives the second port
		// the request below goes to.
		launch( "-Dcom.seldabex.adapterInstalled=true", HOST, "-root", docs.getPath(), "-srvrport", "" + port, "-port", "" + adapterPort );
		await( "Document root: " + docs.getPath() );
		String r = send( new Socket( "localhost", adapterPort ), "GET /index.html HTTP/1.1\r\n\r\n" );
		assertTrue( r, r.startsWith( "HTTP/1.1 200" ) && r.endsWith( "<p>hi</p>" ) );
		stop();
	}

	@Test
	public void connectionBeyondMaxThreadsIsClosed() throws Exception {
		settings( "minThreads", "1", "maxThreads", "1" );
		start( "-root", docs.getPath(), "-srvrport", "" + port );
		await( "listening on" );
		Socket busy = new Socket( "localhost", port );
		busy.getOutputStream().write( "GET /index.html HTTP/1.1\r\n".getBytes() );
		Thread.sleep( 300 );
		// With the pool's only Responder blocked on busy, the new connection is closed without an
		// answer.
		assertEquals( "", get( "/index.html" ) );
		assertTrue( send( busy, "\r\n" ).startsWith( "HTTP/1.1 200" ) );
		stop();
	}

	@Test
	public void startupMistakesAreReported() throws Exception {
		start( "-srvrport", "" + port );
		// With no -root, startup reports the missing root and the process exits.
		await( ErrorMsg.getMessage( "ERR_ROOT_PARAM_REQ_BDJX" ) );
		assertTrue( p.waitFor( 10, java.util.concurrent.TimeUnit.SECONDS ) );

		out.clear();
		launch( null, ServletExecServer.class.getName(), "-root", docs.getPath() );
		await( "ServletExecServer cannot be used directly" );
		assertTrue( p.waitFor( 10, java.util.concurrent.TimeUnit.SECONDS ) );

		out.clear();
		try ( ServerSocket taken = new ServerSocket( port ) ) {
			start( "-root", docs.getPath(), "-srvrport", "" + port );
			await( java.text.MessageFormat.format( StatusMsg.getMessage( "SE_UNABLE_TO_BIND_TO_PORT" ), "" + port ) );
			assertTrue( p.waitFor( 10, java.util.concurrent.TimeUnit.SECONDS ) );
		}

		// An SSL setting that names a key store that does not exist must end startup, and the
		// reason is looked for in server.log.
		settings( "ssl", "true", "keyStoreFile", "missing.keystore" );
		start( "-root", docs.getPath() );
		assertTrue( p.waitFor( 10, java.util.concurrent.TimeUnit.SECONDS ) );
		assertTrue( log( "server.log" ).contains( "ERROR:  Failed to find key store file." ) );
	}
}
