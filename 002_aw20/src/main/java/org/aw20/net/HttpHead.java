/*
 * Sends HTTP HEAD requests by reusing the GET request machinery with the method name switched to
 * HEAD. Each static doHead overload fills its missing arguments with null and a timeout of -1,
 * then forwards to the six-argument form.
 */
package org.aw20.net;

import java.io.IOException;
import java.util.Map;

public class HttpHead extends HttpGet {

	public HttpHead( String _url ){
		super(_url);
		this.setMethodName("HEAD");
	}

	public HttpHead( String _url, String[] _iplist ){
		super(_url, _iplist);
		this.setMethodName("HEAD");
	}

	public static HttpResult doHead( String endPoint ) throws IOException, HttpException{
		return doHead(endPoint, null, null, null, null, -1);
	}

	public static HttpResult doHead( String endPoint, Map<String,String> uriParams ) throws IOException, HttpException {
		return doHead(endPoint, null, uriParams, null, null, -1);
	}
	
	public static HttpResult doHead( String endPoint, Map<String,String> requestHeaders, Map<String,String> uriParams ) throws IOException, HttpException {
		return doHead(endPoint, requestHeaders, uriParams, null, null, -1);
	}

	
	/**
	 * Builds a one-off session, applies headers, query parameters, credentials and timeout in
	 * turn, then executes it.
	 */
	public static HttpResult doHead( String endPoint, Map<String,String> requestHeaders, Map<String,String> uriParams,
									 String username, String password, int timeoutMilliseconds ) throws IOException, HttpException{
		HttpHead session = new HttpHead( endPoint );
		session.setRequestHeaders( requestHeaders );
		session.setUriParams( uriParams );
		session.setAuthentication( username, password );
		session.setTimeoutMilliseconds( timeoutMilliseconds );
		
		return session.execute();
	}




	
}
