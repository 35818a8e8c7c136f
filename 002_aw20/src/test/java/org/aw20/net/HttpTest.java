package org.aw20.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the HTTP client against a loopback server that records the last request it received. */
public class HttpTest {

	static HttpServer server;
	static String base;
	static int port;
	static String method, query;
	static Headers headers;
	static byte[] body;
	static final byte[] BIG = new byte[40000];

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", ex -> {
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			headers = ex.getRequestHeaders();
			body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			int code = path.startsWith( "/status/" ) ? Integer.parseInt( path.substring( 8 ) ) : 200;
			byte[] out = path.equals( "/big" ) ? BIG : ( code == 200 ? "hello" : "err" ).getBytes();
			ex.sendResponseHeaders( code, method.equals( "HEAD" ) ? -1 : path.equals( "/chunked" ) ? 0 : out.length );
			if ( !method.equals( "HEAD" ) )
				ex.getResponseBody().write( out );
			ex.close();
		});
		server.start();
		port = server.getAddress().getPort();
		base = "http://localhost:" + port;
	}

	@AfterClass
	public static void stop() {
		server.stop( 0 );
	}

	static Map<String,String> map( String... kv ) {
		Map<String,String> m = new LinkedHashMap<>();
		for ( int i = 0; i < kv.length; i += 2 )
			m.put( kv[i], kv[i + 1] );
		return m;
	}

	static String basic( String userPass ) {
		return "Basic " + Base64.getEncoder().encodeToString( userPass.getBytes() );
	}

	@Test
	public void getSendsParamsHeadersAndAuthAndSortsOutErrors() throws IOException {
		HttpResult r = Http.doGet( base + "/get", map( "X-Test", "v" ), map( "q", "a b*~", "n", "1" ), "user", "pw", 5000 );
		assertEquals( 200, r.getResponseCode() );
		assertEquals( "hello", r.getBodyAsString() );
		assertEquals( "GET", method );
		assertEquals( "q=a%20b%2A~&n=1", query );
		assertEquals( "v", headers.getFirst( "X-Test" ) );
		assertEquals( basic( "user:pw" ), headers.getFirst( "Authorization" ) );

		Http.doGet( "http://us:p%40ss@localhost:" + port + "/get" );
		assertEquals( basic( "us:p%40ss" ), headers.getFirst( "Authorization" ) );
		Http.doGet( "http://us@localhost:" + port + "/get" );
		assertEquals( basic( "us:" ), headers.getFirst( "Authorization" ) );

		assertEquals( 404, Http.doGet( base + "/status/404" ).getResponseCode() );
		try {
			Http.doGet( base + "/status/503" );
			fail();
		} catch ( HttpException e ) {
			assertEquals( 503, e.getResult().getResponseCode() );
			assertEquals( "err", e.getResult().getBodyAsString() );
			assertTrue( e.getMessage().contains( "503" ) && e.getMessage().contains( "/status/503" ) );
		}
	}

	@Test
	public void ipModeSkipsDeadAddressesAndKeepsTheHostName() throws IOException {
		String[] ips = { "127.0.0.2", "127.0.0.1" };
		assertEquals( "hello", Http.doGet( ips, base + "/ip" ).getBodyAsString() );
		assertEquals( "localhost", headers.getFirst( "Host" ) );

		assertEquals( 200, Http.doPost( ips, base + "/ip", map( "a", "1" ) ).getResponseCode() );
		assertEquals( "POST", method );
		assertEquals( "a=1", new String( body ) );

		String[] dead = { "127.0.0.2", "127.0.0.3" };
		for ( int i = 0; i < 2; i++ ) {
			try {
				if ( i == 0 )
					Http.doGet( dead, base + "/ip" );
				else
					Http.doPost( dead, base + "/ip", map( "a", "1" ) );
				fail();
			} catch ( IOException e ) {
				assertTrue( e.getMessage(), e.getMessage().contains( "127.0.0.2:" + port + ";" ) );
				assertTrue( e.getMessage(), e.getMessage().contains( "127.0.0.3:" + port + ";" ) );
			}
		}
	}

	@Test
	public void postSendsFormParamsStringAndByteBodies() throws IOException {
		Http.doPost( base + "/post", map( "a", "x y*", "b", null ) );
		assertEquals( "a=x+y%2A&b=", new String( body ) );
		assertEquals( "application/x-www-form-urlencoded", headers.getFirst( "Content-Type" ) );

		Http.doPost( base + "/post", new HashMap<String,String>(), "{\"k\":\"\u00e9\"}", "application/json", null, null, -1 );
		assertEquals( "{\"k\":\"\u00e9\"}", new String( body, StandardCharsets.UTF_8 ) );
		assertEquals( "application/json", headers.getFirst( "Content-Type" ) );
		assertEquals( "10", headers.getFirst( "Content-Length" ) );

		byte[] bytes = { 0, 1, (byte) 0xFF, 42 };
		Http.doPost( base + "/post", new HashMap<String,String>(), bytes, "application/octet-stream", null, null, -1 );
		assertArrayEquals( bytes, body );
	}

	@Test
	public void multiPartSendsTextAndFileParts() throws IOException {
		File f = tmp.newFile( "note.txt" );
		Files.write( f.toPath(), "file data".getBytes() );
		Map<String,Object> parts = new LinkedHashMap<>();
		parts.put( "text", "hello world" );
		parts.put( "upload", f );
		Http.doPostMultiPart( base + "/mp", new HashMap<String,String>(), parts, null, null, -1 );

		String ct = headers.getFirst( "Content-Type" );
		assertTrue( ct, ct.startsWith( "multipart/form-data; boundary=" ) );
		String boundary = ct.substring( ct.indexOf( '=' ) + 1 );
		assertEquals( String.valueOf( body.length ), headers.getFirst( "Content-Length" ) );
		assertEquals( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nhello+world\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile data\r\n--"
				+ boundary + "--", new String( body ) );
	}

	@Test
	public void putDeleteAndHead() throws IOException {
		File f = tmp.newFile();
		Files.write( f.toPath(), "put body".getBytes() );
		HttpPut put = new HttpPut( base + "/res" );
		put.addRequestHeader( "Content-Type", "text/plain" );
		put.setInputStream( new FileInputStream( f ) );
		assertEquals( 200, put.execute().getResponseCode() );
		assertEquals( "PUT", method );
		assertEquals( "8", headers.getFirst( "Content-Length" ) );
		assertEquals( "put body", new String( body ) );

		HttpDelete.doDelete( base + "/res", map( "id", "7" ) );
		assertEquals( "DELETE", method );
		assertEquals( "id=7", query );

		HttpResult r = HttpHead.doHead( base + "/res", map( "a", "1" ) );
		assertEquals( "HEAD", method );
		assertEquals( "a=1", query );
		assertEquals( 200, r.getResponseCode() );
		assertEquals( 0, r.getBody().length );
	}

	@Test
	public void getIntoStreamReportsProgress() throws IOException {
		List<long[]> calls = new ArrayList<>();
		List<String> names = new ArrayList<>();
		HttpGet get = new HttpGet( base + "/big" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get.setOutputStream( out );
		get.setProgressListener( new ProgressListener( ( name, soFar, total ) -> {
			names.add( name );
			calls.add( new long[] { soFar, total } );
		}, "big.bin" ) );
		HttpResult r = get.execute();

		assertNull( r.getBody() );
		assertEquals( BIG.length, out.size() );
		assertTrue( calls.size() > 1 );
		assertEquals( "big.bin", names.get( 0 ) );
		long[] last = calls.get( calls.size() - 1 );
		assertEquals( BIG.length, last[0] );
		assertEquals( BIG.length, last[1] );

		// a chunked body has no length, so the listener gets -1 as the total
		calls.clear();
		get = new HttpGet( base + "/chunked" );
		out.reset();
		get.setOutputStream( out );
		get.setProgressListener( new ProgressListener( ( name, soFar, total ) -> calls.add( new long[] { soFar, total } ), "c" ) );
		get.execute();
		assertEquals( "hello", out.toString() );
		assertEquals( -1, calls.get( 0 )[1] );
	}
}
