/*
 * Issues DELETE requests by reusing HttpHead with its method name switched. The static doDelete
 * overloads fill unset arguments with null and a -1 timeout and pass them to the six-argument
 * form, which configures a new instance and runs execute.
 */
package org.aw20.net;

import java.io.IOException;
import java.util.Map;

public class HttpDelete extends HttpHead {
	public HttpDelete( String _url ) {
		super( _url );
		// Set after the parent constructor, so this is the name the request uses.
		setMethodName("DELETE");
	}
	
	public HttpDelete( String _url, String[] _iplist ) {
		super( _url, _iplist );
		setMethodName("DELETE");
	}
	
	/****************************************************************************
	 *  Static HTTP Methods
	 ****************************************************************************
	*/
	
	public static HttpResult doDelete( 	
			String url
		) 
		throws IOException, HttpException{
		
		return doDelete( url, null, null, null, null, -1 );
	}
	
	public static HttpResult doDelete( 	
			String url,
			Map<String, String> uriParams
		) 
		throws IOException, HttpException{
		
		return doDelete( url, null, uriParams, null, null, -1 );
	}
	
	public static HttpResult doDelete( 	
			String url,
			Map<String, String> requestHeaders,
			Map<String, String> uriParams
		) 
		throws IOException, HttpException{
		
		return doDelete( url, requestHeaders, uriParams, null, null, -1 );
	}
	
	/**
	* Perform a DELETE
	*/
	public static HttpResult doDelete( 	
			String endPoint,
			Map<String, String> requestHeaders,
			Map<String, String> uriParams,
			String username,
			String password,
			int timeoutMilliseconds
		) 
		throws IOException, HttpException{
		
		HttpDelete httpDelete = new HttpDelete( endPoint );
		
		// Null headers and null parameters are accepted; the setters ignore or clear them.
		httpDelete.setRequestHeaders(requestHeaders);
		httpDelete.setUriParams(uriParams);
		httpDelete.setAuthentication(username, password);
		httpDelete.setTimeoutMilliseconds(timeoutMilliseconds);

		return httpDelete.execute();
	}
	
}
