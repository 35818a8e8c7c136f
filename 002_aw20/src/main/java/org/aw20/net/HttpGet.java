package org.aw20.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * An HTTP GET class.
 * <br><br>
 * <b>How to use:</b>
 * <br><br>
 * <pre>
 * //Simple Get
 * HttpResult result = HttpGet.doGet( "http://www.site.example" );
 * 
 * //Get with headers and uri parameters
 * Map<String,String> reqHeaders = new HashMap<String,String>();
 * reqHeaders.put( "APIKEY", "YOUR_API_KEY" );
 * reqHeaders.put( "X-HEADER", "value" );
 * 
 * Map<String,String> uriParams = new HashMap<String,String>();
 * uriParams.put( "q", "dinnets" );
 * uriParams.put( "with", "a space" );
 * 
 * HttpGet httpGet = new HttpGet( "http://www.other.example" );
 * httpGet.setRequestHeaders( reqHeaders );
 * httpGet.setUriParams( uriParams );
 * 
 * HttpResult result = httpGet.execute();
 * </pre>
 */
public class HttpGet extends HttpBase {

	private OutputStream outputStreamResult;
	private ProgressListener listener;



	public HttpGet( String _url ) {
		super( _url );
		setMethodName("GET");
	}

	public HttpGet( String _url, String[] _iplist ) {
		super( _url, _iplist );
		setMethodName("GET");
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStreamResult = outputStream;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.listener = progressListener;
	}

	/****************************************************************************
	 *  Static HTTP Methods
	 ****************************************************************************
	*/

	public static HttpResult doGet(
			String url
		)
		throws IOException, HttpException{

		return doGet( null, url, null, null, null, null, -1 );
	}

	public static HttpResult doGet(
			String[] iplist,
			String url
		)
		throws IOException, HttpException{

		return doGet( iplist, url, null, null, null, null, -1 );
	}


	public static HttpResult doGet(
			String url,
			Map<String, String> uriParams
		)
		throws IOException, HttpException{

		return doGet( null, url, null, uriParams, null, null, -1 );
	}

	public static HttpResult doGet(
		String[] iplist,
		String url,
		Map<String, String> uriParams
	)
	throws IOException, HttpException{

		return doGet( iplist, url, null, uriParams, null, null, -1 );
	}


	public static HttpResult doGet(
			String url,
			Map<String, String> requestHeaders,
			Map<String, String> uriParams
		)
		throws IOException, HttpException{

		return doGet( null, url, requestHeaders, uriParams, null, null, -1 );
	}

	public static HttpResult doGet(
		String[] iplist,
		String url,
		Map<String, String> requestHeaders,
		Map<String, String> uriParams
	)
	throws IOException, HttpException{

		return doGet( iplist, url, requestHeaders, uriParams, null, null, -1 );
	}


	/**
	* Perform a GET using Basic authentication
	*/
	public static HttpResult doGet(
			String endPoint,
			Map<String, String> requestHeaders,
			Map<String, String> uriParams,
			String username,
			String password,
			int timeoutMilliseconds
		)
		throws IOException, HttpException{

		return doGet( null, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds );
	}

	/**
	* Perform a GET using Basic authentication
	*/
	public static HttpResult doGet(
			String[] iplist,
			String endPoint,
			Map<String, String> requestHeaders,
			Map<String, String> uriParams,
			String username,
			String password,
			int timeoutMilliseconds
		)
		throws IOException, HttpException{

		HttpGet httpGet;

		if(iplist == null) {
		    httpGet = new HttpGet (endPoint);
		}
		else {
		    httpGet = new HttpGet (endPoint, iplist);
		}

		httpGet.setRequestHeaders(requestHeaders);
		httpGet.setUriParams(uriParams);
		httpGet.setAuthentication(username, password);
		httpGet.setTimeoutMilliseconds(timeoutMilliseconds);

		return httpGet.execute();
	}


	/**
	 * Builds the request URL locally and leaves this.url unchanged, unlike getUrlWithParams.
	 */
	@Override
	public HttpResult execute()
		throws IOException{

		URL url;
		if ( uriParamsField != null && uriParamsField.size() != 0 ) {
			// Uses '&' when the URL already has a query string.
			if ( this.url.indexOf("?") == -1 )
				url = new URL( this.url + "?" + makeGetParams(uriParamsField) );
			else
				url = new URL( this.url + "&" + makeGetParams(uriParamsField) );
		}
		else {
			url = new URL(this.url);
		}

		// Credentials in the URL replace any set through setAuthentication and stay in the fields.
		// Userinfo without ':' is a user name with an empty password.
		String userInfo = url.getUserInfo();
		if(userInfo != null && userInfo.length() > 0) {
			int colon = userInfo.indexOf(":");
			this.usernameField = ( colon == -1 ? userInfo : userInfo.substring(0, colon) );
			this.passwordField = ( colon == -1 ? "" : userInfo.substring(colon + 1) );
		}

		if(this.ipList == null) {

			HttpURLConnection con = getConnection(url);
			con.setRequestMethod( this.methodNameField );
			setupConnection( con, requestHeadersField, url.getHost(), null, usernameField, passwordField, timeoutMillisecondsField );

			return readResult( url.toString(), con, true, this.outputStreamResult, this.listener, null );
		}
		else
		{
			/*
			 * IP Mode.
			 */
			int timeout = timeoutMillisecondsField > 0 ? timeoutMillisecondsField : 2000;		// if no timeout specified use default timeout;
			// With no explicit port, the scheme default is used: 80 for http, 443 for https.
			int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
			StringBuilder ipAttempts = null;
			// With 3 addresses and a clock ending in 1004, the start is 2, giving the order 2, 0,
			// 1. An empty ipList goes straight to the connection failure below.
			int startIndex = ( this.ipList.length == 0 ? 0 : (int) (System.currentTimeMillis() % this.ipList.length) );  // ensures that it randomly starts on a host.

			for( int x = 0; x < ipList.length; x++ ) {

				/* wrap around the ipList array */
				int idx = x + startIndex;
				// Wraps the index so every address is tried exactly once.
				if(idx >= this.ipList.length) {
					idx -= this.ipList.length;
				}

				try {

					// The request goes to the first address whose probe succeeds. Once an address
					// has been chosen, only a ConnectException moves the loop on to the next one.
					if(SocketUtil.isRemotePortAlive(this.ipList[idx], port, timeout)) {
						URL ipUrl = replaceHostWithIP( url, this.ipList[idx] );

						// connect to the IP but keep the original host for the host header and result
						HttpURLConnection con = getConnection(ipUrl);
						con.setRequestMethod( this.methodNameField );
						setupConnection( con, requestHeadersField, url.getHost(), null, usernameField, passwordField, timeoutMillisecondsField );

						// The result reports the original URL, not the IP-based one.
						return readResult( url.toString(), con, true,  this.outputStreamResult, this.listener, null );
					}
					else {
						if(ipAttempts == null) {
							ipAttempts = new StringBuilder();
						}

						ipAttempts.append(this.ipList[idx]).append(":").append(port).append("; ");
					}
				}
				catch (ConnectException e) {
					if(ipAttempts == null) {
						ipAttempts = new StringBuilder();
					}

					ipAttempts.append(this.ipList[idx]).append(":").append(port).append("; ");
				}
			}

				//all addresses failed, throw an ip error dont throw the connection exception.
				throw new IOException("Failed to create connection to: " + (ipAttempts != null ? ipAttempts.toString() : ""));
		}
	}

}
