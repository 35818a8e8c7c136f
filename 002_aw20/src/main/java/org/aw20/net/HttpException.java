package org.aw20.net;

import java.io.IOException;

/**
 * Thrown for a response of 500 or above; the result, with its body, stays available.
 */
public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;

	private final HttpResult result;

	public HttpException( HttpResult _result ){
		super( "HTTP " + _result.getResponseCode() + " from " + _result.getUrl() );
		result = _result;
	}

	public HttpResult getResult(){
		return result;
	}
}
