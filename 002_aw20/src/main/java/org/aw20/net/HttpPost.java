/*
 * Sends POST requests, and the requests of subclasses, over HttpURLConnection with a body taken
 * from one of four fields: a string, a byte array, a multipart parts map or an input stream. Each
 * body setter clears the other three, so the last one called decides what is sent. The public
 * execute chooses where to connect: straight to the URL host, or to the first reachable address
 * from an IP list. The private execute then writes whichever body is set and passes the connection
 * to readResult. The static doPost and doPostMultiPart helpers configure a session and execute it
 * in one call.
 */
package org.aw20.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.aw20.io.StreamUtil;
import org.aw20.security.MD5;
import org.aw20.util.StringUtil;

public class HttpPost extends HttpBase{

	protected String bodyField = null;
	protected byte[] byteBodyField = null;
	
	/**
	 * Values that are File objects are uploaded as file parts; any other value is sent through
	 * String.valueOf and URL-encoded.
	 */
	protected Map<String,Object> partsField = null;
	protected InputStream bodyInputStream = null;
	protected String contentTypeField = null;
	
	/**
	 * Gets chunk-by-chunk progress while an input stream or a multipart file is being sent; when
	 * it is null, no progress is reported or counted.
	 */
	public ProgressListener listener;
	
	public HttpPost( String _url ){
		super(_url);
		this.setMethodName("POST");
	}
	
	public HttpPost( String _url, String[] _iplist ){
		super(_url, _iplist);
		this.setMethodName("POST");
	}
	
	public static HttpResult doPost( String endPoint, Map<String,String> requestHeaders, Map<String,String> uriParams, Map<String,String> postParams, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException{
		HttpPost session = new HttpPost( endPoint );
		session.setRequestHeaders( requestHeaders );
		session.setUriParams( uriParams );
		session.setPostParams( postParams );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}

	public static HttpResult doPost( String[] iplist, String endPoint, Map<String,String> requestHeaders, Map<String,String> uriParams, Map<String,String> postParams, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException{

		HttpPost session;
		// A null iplist means a plain connection to the host named in the URL; otherwise execute
		// probes the listed addresses.
		if ( iplist == null ){
			session = new HttpPost( endPoint);
		}
		else {
			session = new HttpPost( endPoint, iplist );
		}
		session.setRequestHeaders( requestHeaders );
		session.setUriParams( uriParams );
		session.setPostParams( postParams );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}

	/**
	 * Set's the HTTP post message body
	 */
	public static HttpResult doPost( String endPoint, Map<String,String> requestHeaders, String body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session = new HttpPost( endPoint );
		session.setRequestHeaders( requestHeaders );
		session.setBody( body );
		session.setContentType( contentType );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}
	
	public static HttpResult doPost( String[] iplist, String endPoint, Map<String,String> requestHeaders, String body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session;
		if ( iplist == null ){
			session = new HttpPost( endPoint);
		}
		else {
			session = new HttpPost( endPoint, iplist );
		}
		session.setRequestHeaders( requestHeaders );
		session.setBody( body );
		session.setContentType( contentType );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}

	public static HttpResult doPost( String endPoint, Map<String,String> requestHeaders, byte[] body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session = new HttpPost( endPoint );
		session.setRequestHeaders( requestHeaders );
		session.setBodyAsByte( body );
		session.setContentType( contentType );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}
	
	public static HttpResult doPost( String[] iplist, String endPoint, Map<String, String> requestHeaders, byte[] body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session;
		if ( iplist == null ){
			session = new HttpPost( endPoint);
		}
		else {
			session = new HttpPost( endPoint, iplist );
		}
		session.setRequestHeaders( requestHeaders );
		session.setBodyAsByte( body );
		session.setContentType( contentType );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}
	
	
	
	
	public static HttpResult doPostMultiPart( String endPoint, Map<String,String> requestHeaders, Map<String,Object> parts, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session = new HttpPost( endPoint );
		session.setRequestHeaders( requestHeaders );
		session.setParts( parts );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}
	
	public static HttpResult doPostMultiPart( String[] iplist, String endPoint, Map<String,String> requestHeaders, Map<String,Object> parts, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost session;
		if ( iplist == null ){
			session = new HttpPost( endPoint);
		}
		else {
			session = new HttpPost( endPoint, iplist );
		}
		session.setRequestHeaders( requestHeaders );
		session.setParts( parts );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}
	

	/**
	 * Set's the HTTP post message body
	 */
	protected void setBody( String body ){
		// The private execute checks parts first, then string, bytes and stream, so a leftover
		// value in another field would override or follow this body.
		this.partsField = null;
		this.byteBodyField = null;
		this.bodyInputStream = null;
		
		this.bodyField = body;
	}
	
	public void setBodyAsByte( byte[] body ){
		this.partsField = null;
		this.byteBodyField = body;
		this.bodyInputStream = null;
		
		this.bodyField = null;
	}
	
	public void setParts( Map<String, Object> parts ){
		this.partsField = parts;
		this.byteBodyField = null;
		this.bodyInputStream = null;
		
		this.bodyField = null;
	}
	
	public void setInputStream( InputStream is ){
		this.partsField = null;
		this.byteBodyField = null;
		this.bodyInputStream = is;
		
		this.bodyField = null;
	}
	
	/**
	 * Builds a key=value&key=value body that joins the map in its own iteration order. Only values
	 * are UTF-8 URL-encoded, with * turned into %2A and %7E back into ~. Keys are written as they
	 * are, and a null value gives just "key=". For example, {a:"x y", b:null} becomes "a=x+y&b=".
	 * A null or empty map leaves an empty but non-null string body, so sendBody still runs.
	 */
	public void setPostParams( Map<String, String> postParams ) throws UnsupportedEncodingException {
		
		StringBuilder buffer = new StringBuilder( 32000 );
		if ( postParams != null && postParams.size() > 0){
			
			Iterator<String> it = postParams.keySet().iterator();
			while ( it.hasNext() ){
				
				String key = it.next();
				String val = postParams.get( key );
				
				buffer.append( key ).append("=");
				if ( val != null ){
					buffer.append(
						URLEncoder.encode( val, "utf-8")
							.replace("*", "%2A")
							.replace("%7E", "~")
					);
				}
				
				// The separator goes only between pairs, never after the last one.
				if ( it.hasNext() ){
					buffer.append("&");
				}
			}
		}
		
		this.bodyField = buffer.toString();
		this.byteBodyField = null ;
		this.partsField = null;
		this.bodyInputStream = null;
	}
	
	/**
	 * When there is an IP list, this tries each address once and connects to the first one whose
	 * port answers, throwing IOException if none does.
	 */
	@Override
	public HttpResult execute() throws IOException {
		
		// Create the base connection, which will be the hostname endpoint, which will be used as the host of the endpoint for SSL certificate validation
		URL endPoint = new URL( getUrlWithParams() );
		
		// If there is no ipList, then carry out the simple straight up connection
		if ( ipList == null ){
			return execute( endPoint, endPoint );
		}
		else{
			
			// Find the first IP which will create a connection
			int timeout = ( timeoutMillisecondsField > 0 ? timeoutMillisecondsField : 2000 );
			// URL.getPort returns -1 when the URL names no port, so the scheme's default port is
			// used instead, for example 443 for https.
			int port = ( endPoint.getPort() > 0 ? endPoint.getPort() : endPoint.getDefaultPort() );
			
			StringBuilder ipAttempts = null;

			// The start is rotated by the current milliseconds so that calls spread across the
			// list; with 3 IPs and a time of 1001 ms, 1001 % 3 = 2, so the order is 2, 0, 1. The
			// length check avoids a modulo by zero; an empty list skips the loop and reaches the
			// throw with an empty message.
			int startIndex = ( ipList.length == 0 ? 0 : (int)(System.currentTimeMillis() % ipList.length ) );
			for ( int x=0; x<ipList.length; x++){
				
				int idx = x + startIndex;
				// This wraps the rotated index back to the start of the array.
				if ( idx >= ipList.length ){
					idx -= ipList.length;
				}
				
				try {
					// The probe uses the configured timeout, or 2000 ms when the field is zero or
					// negative. The endPoint passed in still carries the original hostname, while
					// ipUrl is only where the socket connects.
					if ( SocketUtil.isRemotePortAlive( ipList[idx], port, timeout ) ){
						
						// Replace the hostname for the IP
						URL ipUrl = replaceHostWithIP( endPoint, ipList[idx] );
						
						// Connect
						return execute( endPoint, ipUrl );
					}
					else {
						// An unreachable address is recorded as "ip:port; " to build the final
						// error message.
						if ( ipAttempts == null ){
							ipAttempts = new StringBuilder();
						}
						ipAttempts.append( ipList[idx] ).append(":").append( port ).append("; ");
					}
				}
				catch ( ConnectException e ){
					// A ConnectException, from the probe or from the request itself, moves on to
					// the next address. Other IOExceptions leave the loop and reach the caller.
					if ( ipAttempts == null ){
						ipAttempts = new StringBuilder();
					}
					ipAttempts.append( ipList[idx] ).append(":").append( port ).append("; ");
				}
			}
			throw new IOException("Failed to create connection to: " + (ipAttempts != null ? ipAttempts.toString() : "") );
		}
	}

	/**
	 * endPoint supplies the Host and the URL reported in the result, while connectPoint is where
	 * the connection is opened; the two are equal when no IP list is used.
	 */
	private HttpResult execute( URL endPoint, URL connectPoint ) throws IOException{
		
		HttpURLConnection urlc = getConnection( connectPoint );
		urlc.setRequestMethod( this.methodNameField );
		
		// Multipart sending runs its own setupConnection because it has to supply the boundary
		// content type, so contentTypeField is ignored on this path.
		if ( this.partsField != null ){
			sendParts( endPoint, urlc );
		}
		else {
			setupConnection(urlc, requestHeadersField, endPoint.getHost(), this.contentTypeField, this.usernameField, this.passwordField, this.timeoutMillisecondsField );
			if ( this.bodyField != null ) {
				sendBody(urlc);
			} else if ( this.byteBodyField != null ){
				sendByteBody( urlc );
			}
			else if ( this.bodyInputStream != null ){
				try {
					// Only for file streams is available() taken as the full length, which allows
					// fixed-length streaming; other streams are written without a length being set
					// here.
					if ( bodyInputStream instanceof FileInputStream ){
						int contentLength = bodyInputStream.available();
						urlc.setRequestProperty("Content-Length", String.valueOf( contentLength ) );
						urlc.setFixedLengthStreamingMode( contentLength );
					}
					sendInputStream( urlc.getOutputStream(), this.bodyInputStream );
				}
				finally {
					// The stream is closed even when sending fails, so the same session cannot
					// resend a stream body.
					StreamUtil.closeStream( bodyInputStream);
				}
			}
		}
		return readResult(endPoint.toString(), urlc);
	}
	
	
	private void sendBody( HttpURLConnection urlc ) throws IOException{
		
		// The length is counted in UTF-8 bytes, not characters, to match the writer below: "é"
		// counts 2. It is set only when a header map exists and has no Content-Length of its own.
		if ( requestHeadersField != null && !requestHeadersField.containsKey("Content-Length" ) ){
			urlc.setRequestProperty("Content-Length", String.valueOf( this.bodyField.getBytes("UTF-8").length ) );
		}
		
		OutputStream out = null;
		Writer writer = null;
		try {
			out = urlc.getOutputStream();
			writer = new OutputStreamWriter(out, "UTF-8");
			writer.write( this.bodyField );
		}
		finally {
			if (writer != null) {
				try {
					// Errors during flush or close are swallowed so that the underlying output
					// stream is still closed.
					writer.flush();
					writer.close();
				} catch (IOException ignored) {
				}
			}
			StreamUtil.closeStream(out);
		}
	}
	
	private void sendByteBody( HttpURLConnection urlc ) throws IOException{
		
		if ( requestHeadersField != null && !requestHeadersField.containsKey("Content-Length" ) ){
			// As with the string body, a Content-Length the caller supplied in the header map
			// takes precedence.
			urlc.setRequestProperty("Content-Length", String.valueOf( this.byteBodyField.length ) );
		}
		
		OutputStream out = null;
		try {
			out = urlc.getOutputStream();
			out.write( this.byteBodyField );
		}
		finally {
			if ( out != null ){
				out.flush();
			}
			StreamUtil.closeStream(out);
		}
	}
	
	
	private void sendInputStream( OutputStream out, InputStream in ) throws IOException {
		// The total passed to the listener comes only from the caller's header map, with -1 as the
		// default when the header is absent.
		int length = StringUtil.toInteger( requestHeadersField.get( "Content-Length" ), -1 );
		
		BufferedOutputStream bos = new BufferedOutputStream(out);

		byte[] b = new byte[ CHUNK ];
		int chunksize = 0; long totalSent=0L;
		while ((chunksize = in.read(b, 0, CHUNK)) != -1) {
			bos.write(b, 0, chunksize);
			if ( listener != null ){
				// The running total is kept only while a listener exists, since nothing else reads
				// it.
				totalSent += chunksize;
				listener.onChunk( chunksize, totalSent, length );
			}
		}
		
		bos.flush();
	}
	

	private void sendParts( URL endPoint, HttpURLConnection urlc ) throws IOException{
		
		// The boundary is a dash prefix plus an MD5 digest of the current time, so it changes with
		// each send.
		String boundary = "-------------------------------" + MD5.getDigest( String.valueOf( System.currentTimeMillis() ));
		
		// A caller's Content-Type is removed from the caller's own map so that it cannot replace
		// the multipart type carrying the boundary.
		requestHeadersField.remove( "Content-Type" );
		setupConnection( urlc, this.requestHeadersField, endPoint.getHost(), "multipart/form-data; boundary=" + boundary, this.usernameField, this.passwordField, this.timeoutMillisecondsField );

		if ( requestHeadersField != null && !requestHeadersField.containsKey("Content-Length" ) ){
			// The computed length has to equal the bytes written below exactly, so any change to
			// the part format must be made in calculateContentLength too.
			urlc.setRequestProperty("Content-Length", String.valueOf( calculateContentLength( boundary, partsField ) ));
		}
		
		int totalSent = 0;
		// This reads the caller's map, not the connection, so the length computed above is not
		// seen here; without a caller value the listener receives -1.
		int totalLength = StringUtil.toInteger( requestHeadersField.get( "Content-Length" ), -1 );		
		
		OutputStream out = urlc.getOutputStream();
		boolean bFirst = true;
		try {

			Iterator<String> it = partsField.keySet().iterator();
			while (it.hasNext()) {
				String fieldName = it.next();
				Object value = partsField.get(fieldName);

				// The first delimiter has no leading CRLF and later ones do; each part's bytes end
				// right before the next delimiter.
				out.write( ( (bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).getBytes() );
				bFirst = false;
				out.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes() );

				// A file part declares its filename and a MIME type looked up from its path, then
				// streams its contents in CHUNK-sized blocks. Progress counts only these file
				// bytes, not the headers.
				if (value instanceof File) {
					File f = (File) value;

					out.write( ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes());
					out.write( ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).getBytes());

					FileInputStream fis = new FileInputStream(f);
					try {
						byte[] b = new byte[ CHUNK ];
						int c=0;
						while ((c = fis.read(b, 0, CHUNK)) != -1) {
							out.write(b, 0, c);
							if ( listener != null ){
								totalSent += c;
								listener.onChunk( c, totalSent, totalLength );
							}
						}
					} finally {
						StreamUtil.closeStream(fis);
					}
				} else {
					// A plain value is URL-encoded with the same substitutions as setPostParams,
					// not written raw.
					out.write( "\r\n\r\n".getBytes());
					out.write( URLEncoder.encode( String.valueOf( value ), "utf-8")
							.replace("*", "%2A")
							.replace("%7E", "~")
							.getBytes()
					);
				}
			}
			
			// The closing delimiter ends with "--" and is written even when the map is empty.
			out.write( ( "\r\n--" + boundary + "--" ).getBytes() );
		} 
		finally {
			if ( out != null ){
				out.flush();
				out.close();
			}
		}
	}
	
	/**
	 * This is used only for non-multipart bodies.
	 */
	protected void setContentType( String contentType ){
		this.contentTypeField = contentType;
	}
	
	public void setProgressListener( ProgressListener progressListener ){
		this.listener = progressListener;
	}
	
	/**
	 * Replays the writes of sendParts and sums their sizes. Boundaries, encoded values and fixed
	 * text are ASCII, so String.length equals the byte count for them. For one field a="b" and a
	 * boundary of length L, the sum is (L+4) + 40 + 4 + 1 + (L+6) = 2L+55.
	 */
	private int calculateContentLength( String boundary,  Map<String,Object> parts ) throws UnsupportedEncodingException{
		
		int cL = 0;
		boolean bFirst = true;
		Iterator<String> it = parts.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next();
			Object value = parts.get(fieldName);
			
			cL += ( (bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).length();
			cL += ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes().length;
			
			if (value instanceof File) {
				File f = (File) value;
				cL += ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes().length ;
				cL += ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).length() ;
				
				// The file's current size in bytes, which has to match what sendParts later
				// streams from it.
				cL += f.length();
			} else {
				cL += "\r\n\r\n".length();
				cL += URLEncoder.encode( String.valueOf( value ), "utf-8")
						.replace("*", "%2A")
						.replace("%7E", "~")
						.length() ;
			}
		}
		
		cL+= ( "\r\n--" + boundary + "--" ).length() ;
		return cL;
	}
}
