/*
 * Sends PUT requests using the POST body handling, changing only the method name.
 */
package org.aw20.net;

public class HttpPut extends HttpPost {

	public HttpPut( String _url ){
		super(_url);
		this.setMethodName("PUT");
	}

	public HttpPut( String _url, String[] _iplist ){
		super(_url, _iplist);
		this.setMethodName("PUT");
	}
	
	
	
}
