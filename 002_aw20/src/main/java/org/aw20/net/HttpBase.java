/*
 * Shared machinery for the HTTP request classes. Subclasses store settings through the setters,
 * build a URL with the query helpers, open a connection with getConnection and apply headers,
 * credentials and timeouts with setupConnection. They then hand the connection to readResult,
 * which turns the status, headers and body into an HttpResult and disconnects in a finally block.
 * The settings live in protected fields that execute reads, so the setters must run before
 * execute. Static helpers build Basic credentials, query strings and URLs, and classify status
 * codes by range.
 */
package org.aw20.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aw20.io.StreamUtil;

public abstract class HttpBase {

	static {
		// Lets HttpURLConnection send headers it normally refuses, such as the host header set in
		// setupConnection; because it sits in the static initializer, it takes effect when this
		// class loads.
		System.setProperty("sun.net.http.allowRestrictedHeaders","true");
	}
	
	public static final String CONTENT_LENGTH = "Content-Length";
	
	/**
	 * Target address; getUrlWithParams overwrites it with the query appended.
	 */
	protected String url;
	/**
	 * Addresses to try in place of the URL host; null selects a direct connection in
	 * HttpGet.execute.
	 */
	protected String[] ipList = null;
	/**
	 * Created on first use by setRequestHeaders or addRequestHeader, so it stays null until one of
	 * them adds something.
	 */
	protected Map<String, String> requestHeadersField;
	protected Map<String, String> uriParamsField;
	protected String usernameField;
	protected String passwordField;
	/**
	 * Zero or below leaves the read timeout at the connection default in setupConnection.
	 */
	protected int timeoutMillisecondsField;
	protected String methodNameField;
	/**
	 * Applied as the connect timeout on every connection; it is public and mutable, so a change
	 * affects all later requests.
	 */
	public static int READ_TIMEOUT = 30000;
	
	protected HttpBase( String _url ){
		url = _url;
	}
	
	protected HttpBase( String _url, String[] _iplist ){
		url = _url;
		ipList = _iplist;
	}

	protected void setMethodName( String methodName ){
		this.methodNameField = methodName;
	}
	
	public abstract HttpResult execute() throws IOException;
	
	public static int HTTP_CONTINUE = 100;
	public static int HTTP_SWITCHING_PROTOCOLS = 101;
	public static int HTTP_PROCESSING = 102;
	
	public static int HTTP_OK = 200;
	public static int HTTP_CREATED = 201;
	public static int HTTP_ACCEPTED = 202;
	public static int HTTP_NON_AUTHORITATIVE = 203;
	public static int HTTP_NO_CONTENT = 204;
	public static int HTTP_RESET_CONTENT = 205;
	public static int HTTP_PARTIAL_CONTENT = 206;
	public static int HTTP_MULTI_STATUS = 207;
	
	public static int HTTP_MULTIPLE_CHOICES = 300;
	public static int HTTP_MOVED_PERMANENTLY = 301;
	public static int HTTP_MOVED_TEMPORARILY = 302;
	public static int HTTP_SEE_OTHER = 303;
	public static int HTTP_NOT_MODIFIED = 304;
	public static int HTTP_USE_PROXY = 305;
	public static int HTTP_TEMPORARY_REDIRECT = 307;
	
	public static int HTTP_BAD_REQUEST = 400;
	public static int HTTP_UNAUTHORIZED = 401;
	public static int HTTP_PAYMENT_REQUIRED = 402;
	public static int HTTP_FORBIDDEN = 403;
	public static int HTTP_NOT_FOUND = 404;
	public static int HTTP_METHOD_NOT_ALLOWED = 405;
	public static int HTTP_NOT_ACCEPTABLE = 406;
	public static int HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;
	public static int HTTP_REQUEST_TIME_OUT = 408;
	public static int HTTP_CONFLICT = 409;
	public static int HTTP_GONE = 410;
	public static int HTTP_LENGTH_REQUIRED = 411;
	public static int HTTP_PRECONDITION_FAILED = 412;
	public static int HTTP_REQUEST_ENTITY_TOO_LARGE = 413;
	public static int HTTP_REQUEST_URI_TOO_LARGE = 414;
	public static int HTTP_UNSUPPORTED_MEDIA_TYPE = 415;
	public static int HTTP_RANGE_NOT_SATISFIABLE = 416;
	public static int HTTP_EXPECTATION_FAILED = 417;
	public static int HTTP_UNPROCESSABLE_ENTITY = 422;
	public static int HTTP_LOCKED = 423;
	public static int HTTP_FAILED_DEPENDENCY = 424;
	public static int HTTP_UPGRADE_REQUIRED = 426;
	
	public static int HTTP_INTERNAL_SERVER_ERROR = 500;
	public static int HTTP_NOT_IMPLEMENTED = 501;
	public static int HTTP_BAD_GATEWAY = 502;
	public static int HTTP_SERVICE_UNAVAILABLE = 503;
	public static int HTTP_GATEWAY_TIME_OUT = 504;
	public static int HTTP_VERSION_NOT_SUPPORTED = 505;
	public static int HTTP_VARIANT_ALSO_VARIES = 506;
	public static int HTTP_INSUFFICIENT_STORAGE = 507;
	public static int HTTP_NOT_EXTENDED = 510;
	
	/**
	 * Buffer size readResult uses when it copies a body to a caller's stream.
	 */
	public static int CHUNK = 16000;
	
	private static byte[] cvtTable = new byte[] { 
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
		(byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
		(byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
		(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
		(byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
		(byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
		(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
		(byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+', (byte) '/'
	};

	/**
	 * Builds the Base64 form of user:password for a Basic Authorization header, treating a null
	 * part as empty; the text becomes bytes in the platform default charset.
	 */
	public static String encode( final String userNameP, final String passwordP ) {
		String userName = userNameP;
		String password = passwordP;
		
		if (userName == null) {
			userName = "";
		}
		
		if (password == null) {
			password = "";
		}
		
		if (userName == "" && password == "") {
			return "";
		}
		
		byte[] input = (userName + ":" + password).getBytes();
		// Sized for one more group than the whole groups. 5 input bytes give (5/3+1)*4 = 8 slots,
		// filled by a full group of 4 and then a padded group of 3 plus '='. 6 bytes give 12
		// slots, but only 8 are written.
		byte[] output = new byte[(input.length / 3 + 1) * 4];
		
		int ridx = 0;
		int chunk = 0;
		
		// Each pass packs up to three bytes into a 24-bit chunk and emits four 6-bit indexes into
		// cvtTable, using '=' for the bytes a short final group lacks.
		for (int i = 0; i < input.length; i += 3) {
			int left = input.length - i;

			// mask with 0xFF so bytes above 0x7F are not sign-extended
			if (left > 2) {
				chunk = (((input[i] & 0xFF) << 16) | ((input[i + 1] & 0xFF) << 8) | (input[i + 2] & 0xFF));

				output[ridx++] = cvtTable[(chunk & 0xFC0000) >> 18];
				output[ridx++] = cvtTable[(chunk & 0x3F000) >> 12];
				output[ridx++] = cvtTable[(chunk & 0xFC0) >> 6];
				output[ridx++] = cvtTable[chunk & 0x3F];
			} else if (left == 2) {
				chunk = (((input[i] & 0xFF) << 16) | ((input[i + 1] & 0xFF) << 8));

				output[ridx++] = cvtTable[(chunk & 0xFC0000) >> 18];
				output[ridx++] = cvtTable[(chunk & 0x3F000) >> 12];
				output[ridx++] = cvtTable[(chunk & 0xFC0) >> 6];
				output[ridx++] = (byte) '=';
			} else {
				chunk = ((input[i] & 0xFF) << 16);

				output[ridx++] = cvtTable[(chunk & 0xFC0000) >> 18];
				output[ridx++] = cvtTable[(chunk & 0x3F000) >> 12];
				output[ridx++] = (byte) '=';
				output[ridx++] = (byte) '=';
			}
		}
		// only the written part of the buffer; it can be larger than needed
		return new String(output, 0, ridx);
	}

	public static URL makeGetUrl( final String host, final String uri, final Map<String, String> uriParams )
		throws UnsupportedEncodingException, MalformedURLException{
		
		StringBuilder sb = new StringBuilder(512);
		
		if ( !host.startsWith("http://") && !host.startsWith("https://") ) {
			sb.append("http://");
		}
		
		sb.append( host );
		
		String uriL = uri;
		if ( uriL == null ) {
			uriL = "";
		}
		
		if( !uriL.startsWith("/") ){
			sb.append("/");
		}
		
		sb.append( uriL );
		
		String params = makeGetParams( uriParams );
		
		if( !params.equals("") ){
			sb.append("?").append(params);
		}
		
		return new URL( sb.toString() );
	}
	
	/**
	 * Keys are appended as given and only values are encoded; pairs follow the map's iteration
	 * order.
	 */
	public static String makeGetParams( final Map<String, String> uriParams )
		throws UnsupportedEncodingException{
		
		StringBuilder sb = new StringBuilder(512);
		if ( uriParams != null && uriParams.size() > 0 ) {
			Iterator<String> it = uriParams.keySet().iterator();
			String key;
			String val;
			
			while ( it.hasNext() ) {
				key = it.next();
				val = uriParams.get(key);
				
				sb.append(key).append("=");
	
				// URLEncoder turns spaces into '+', leaves '*' alone and encodes '~', so the
				// replacements change a b*~ from a+b*%7E into a%20b%2A~.
				sb.append(URLEncoder.encode( val, "utf-8" ).replace("+", "%20").replace("*", "%2A").replace("%7E", "~") );
				
				sb.append("&");
			}
			
			// Drops the '&' after the last pair; the map is non-empty here, so at least one pair
			// was written.
			sb.setLength( sb.length() - 1 );
			
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Appends the parameters with '?', or with '&' when the URL already has a query, and writes
	 * the result back into url, so each further call appends them again.
	 */
	public String getUrlWithParams() throws UnsupportedEncodingException {
	    if (uriParamsField == null || uriParamsField.size() == 0) {
	        return url;
	    }
	    
	    String params = makeGetParams( uriParamsField );
	    if (params.length() == 0) {
	        return url;
	    }
	    
	    if ( url.indexOf("?") == -1 ){
	          url = url + "?" + params;
	    } else {
	          url = url + "&" + params;
	    }
	    
	    return url;
	}
	
	
	/****************************************************************************
	 *  HTTPS
	 ****************************************************************************
	*/
	
	protected HttpURLConnection getConnection( URL url) throws IOException {
		return (HttpURLConnection)url.openConnection();
	}
	
	/**
	 * Keeps the protocol, port, path and query of the URL and swaps its host for ip.
	 */
	protected URL replaceHostWithIP( URL url, String ip ) throws MalformedURLException{
		return new URL( url.getProtocol(), ip, url.getPort(), url.getFile() );
	}
		
	protected void setupConnection( 	
			HttpURLConnection urlc,
			Map<String, String> requestHeaders,
			String host,
			String contentType,
			String username,
			String password,
			int timeoutMilliseconds 
		){		
		
		// Zero or negative keeps the connection's own read timeout; the doGet overloads pass -1
		// for that.
		if (timeoutMilliseconds > 0) {
		    urlc.setReadTimeout(timeoutMilliseconds);
		}
		
		// Redirects are not followed; readResult returns them as 3xx results.
		urlc.setInstanceFollowRedirects(false);
		urlc.setDoOutput(true);
		urlc.setDoInput(true); //Yes you can do output but still want the input stream to read errors
		urlc.setUseCaches(false);
		urlc.setAllowUserInteraction(false);			
		// The host argument is the original host name even when the URL points at an IP, so the
		// server sees the intended host.
		urlc.setRequestProperty("host", host);
		
		// Default timeout of 30 secs
		urlc.setConnectTimeout(READ_TIMEOUT);

		
		// The lookup is case-sensitive, so a caller header named content-type does not block this
		// default; caller headers are applied afterwards in any case.
		if ( contentType != null && (requestHeaders == null || !requestHeaders.containsKey("Content-Type")) ) {
			urlc.setRequestProperty("Content-Type", contentType);
		}
		
		// Both parts are required; a null user or password sends no Authorization header.
		if ( username != null && password != null ) {
			urlc.setRequestProperty( "Authorization", "Basic " + encode(username, password) );
		}
		
		// Applied last, so a caller header with the same name replaces the host, Content-Type or
		// Authorization value set above.
		if ( requestHeaders != null ) {
			String hdr;
			Iterator<String> it = requestHeaders.keySet().iterator();
			
			while ( it.hasNext() ) {
				hdr = it.next();
				urlc.setRequestProperty( hdr, requestHeaders.get(hdr) );
			}
		}
	}
	
	/**
	 * Reads the stream to its end into memory and closes it in a finally block, even when a read
	 * fails.
	 */
	protected byte[] readResponse( 
			InputStream is 
		) 
		throws IOException{
	
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(64000);
			
			byte[] ba = new byte[8192];
			
			int read = is.read(ba);
			
			while ( read > -1 ) {
				bout.write(ba, 0, read);
				
				read = is.read(ba);
			}
			
			return bout.toByteArray();
		}
		finally {
			StreamUtil.closeStream(is);
		}
	}
	
	protected HttpResult readResult( 	
		String endPointS,
		HttpURLConnection urlc
	)
	throws IOException, HttpException{
		// Reads any body into memory, with no output stream or listener.
		return readResult(endPointS, urlc, true, null, null, null);
	}
	
	protected HttpResult readResult( 	
			String endPointS,
			HttpURLConnection urlc,
			boolean hasBody,
			final OutputStream os, 
			final ProgressListener listener,
			String fileName
		)
		throws IOException, HttpException{
		
		// The result is keyed by endPointS, which HttpGet passes as the original URL even when it
		// connects to an IP.
		HttpResult httpResult = new HttpResult( endPointS, urlc.getResponseCode() );

		try {
			httpResult.setResponseMessage( urlc.getResponseMessage() );
			httpResult.setHeaders(urlc.getHeaderFields());
			httpResult.setContentType( urlc.getContentType() );
			
			// 3xx and 4xx come back as results with the error body attached; only 500 and above
			// throw.
			if ( urlc.getResponseCode() >= 300 ) {				
				// Built from the same result object before the error body is read into it.
				HttpException hE = new HttpException( httpResult );

				InputStream is = urlc.getErrorStream();
				
				try{
					if ( is != null ) {
						httpResult.setBody( readResponse(is) );
					}
				} finally{
					StreamUtil.closeStream(is);
				}
				
				//Only throw 500 errors or worse
				if ( urlc.getResponseCode() >= 500 ) {
					throw hE;
				}
			}
			else {
				InputStream is = urlc.getInputStream();
				
				// When hasBody is false the body is not read, and only the disconnect below runs.
				if ( hasBody && is != null ) {
					// A caller stream takes the body in CHUNK-sized reads instead of memory, and
					// both streams are closed afterwards; the result body stays unset.
					if(os != null){
						try {
							BufferedOutputStream bos = new BufferedOutputStream(os);
							// Without a Content-Length (a chunked body) the length is -1. A value that
							// is not a number makes parseLong throw before any body is copied.
							String contentLength = httpResult.getHeaderFirstValue(CONTENT_LENGTH);
							long length = ( contentLength == null ? -1 : Long.parseLong(contentLength) );
							int chunksize = 0;
							byte[] b = new byte[CHUNK];
							long totalSent = 0;
							
							while( ( chunksize = is.read(b, 0, CHUNK) ) != -1 ){
								bos.write(b, 0, chunksize);

								// The running total is kept only when a listener exists; each call
								// gets the bytes of that read, the total so far and the
								// Content-Length or -1.
								if(listener != null){
									totalSent += chunksize;
									listener.onChunk(chunksize, totalSent, length);
								}
							}
							
							bos.flush();
						}
						finally{
							StreamUtil.closeStream(is);
							StreamUtil.closeStream(os);
						}
					}
					else{
						try{
							httpResult.setBody( readResponse(is) );
						}
						finally{
							StreamUtil.closeStream(is);
						}
					}
				}
			}
		}
		finally {
			// Runs on both the success and exception paths once the status has been read.
			urlc.disconnect();
		}
		
		return httpResult;
	}


	public void setUrl( String endPoint ){
		this.url = endPoint;
	}

	/**
	 * Merges into the existing headers rather than replacing them; a later value for a name wins,
	 * and null is ignored.
	 */
	public void setRequestHeaders( Map<String, String> requestHeaders ){
		if(requestHeaders == null){
			return;
		}

		if(this.requestHeadersField == null){
			this.requestHeadersField = new HashMap<String, String>();
		}
		
		this.requestHeadersField.putAll(requestHeaders);
	}

	/**
	 * A null name is ignored; a repeated name replaces the earlier value.
	 */
	public void addRequestHeader( String hdr, String val ){
		if(hdr == null){
			return;
		}
		
		if(this.requestHeadersField == null){
			this.requestHeadersField = new HashMap<String, String>();
		}
		
		this.requestHeadersField.put(hdr, val);			
	}

	/**
	 * Keeps the given map itself, so later changes to it show in the next execute; null clears the
	 * parameters.
	 */
	public void setUriParams( Map<String, String> uriParams ){
		this.uriParamsField = uriParams;
	}

	public void setAuthentication( String username, String password ){
		this.usernameField = username;
		this.passwordField = password;
	}

	public void setTimeoutMilliseconds( int timeoutMilliseconds ){
		this.timeoutMillisecondsField = timeoutMilliseconds;
	}
	
	public static boolean isInfoResponse( int x ) {
		return ( x >= 100 && x < 200 ); 	
	}
	
	public static boolean isSuccess( int x ) {
		return ( x >= 200 && x < 300 ); 	
	}
	
	public static boolean isRedirect( int x ) {
		return ( x >= 300 && x < 400 ); 	
	}
	
	/**
	 * Covers both client (4xx) and server (5xx) codes.
	 */
	public static boolean isError( int x ) {
		return ( x >= 400 && x < 600 ); 	
	}
	
	public static boolean isClientError( int x ) {
		return ( x >= 400 && x < 500 ); 	
	}
	
	public static boolean isServerError( int x ) {
		return ( x >= 500 && x < 600 ); 	
	}
	
	/**
	 * True for any code in the defined classes, 100 to 599.
	 */
	public static boolean isValid( int x ) {
		return ( x >= 100 && x < 600 ); 	
	}

}
