package org.aw20.net;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The response to one request: status, headers, content type and body.
 */
public class HttpResult {

	private String url;
	private int responseCode;
	private String responseMessage;
	private Map<String, List<String>> headers;
	private String contentType;
	private byte[] body;

	public HttpResult( String _url, int _responseCode ){
		url = _url;
		responseCode = _responseCode;
	}

	public String getUrl(){
		return url;
	}

	public int getResponseCode(){
		return responseCode;
	}

	public void setResponseMessage( String responseMessage ){
		this.responseMessage = responseMessage;
	}

	public Map<String, List<String>> getHeaderFields(){
		return headers;
	}

	public void setHeaders( Map<String, List<String>> headers ){
		this.headers = headers;
	}

	/**
	 * The first value of the named header, matching the name whatever its case; null when absent.
	 */
	public String getHeaderFirstValue( String name ){
		if ( headers == null ) {
			return null;
		}

		for ( Map.Entry<String, List<String>> e : headers.entrySet() ) {
			if ( name.equalsIgnoreCase( e.getKey() ) && e.getValue() != null && e.getValue().size() > 0 ) {
				return e.getValue().get(0);
			}
		}
		return null;
	}

	public void setContentType( String contentType ){
		this.contentType = contentType;
	}

	public byte[] getBody(){
		return body;
	}

	public void setBody( byte[] body ){
		this.body = body;
	}

	/**
	 * The body decoded as UTF-8; null when there is no body.
	 */
	public String getBodyAsString(){
		return body == null ? null : new String( body, StandardCharsets.UTF_8 );
	}
}
