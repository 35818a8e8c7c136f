/*
 * Static entry points that only forward to HttpPost and HttpGet, filling in defaults for whatever
 * a shorter overload omits. Each short doPost overload passes an empty HashMap of request headers,
 * no username or password, and a timeout of -1. The short doGet overloads pass null for every
 * argument they omit. Variants taking an iplist hand it through unchanged. For GET, the variants
 * without a list pass null in its place to a single HttpGet.doGet, whereas POST uses separate
 * HttpPost methods with and without the list. The class keeps no state, so calls may be made in
 * any order.
 */
package org.aw20.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Http {

    /**
     * Post a body on a Transport HTTP/HTTP connection
     * @param endPoint The URL of the endpoint to connect to
     * @param postParams List of parameters to include in the body for url encoding.
     * @return
     * @throws IOException
     * @throws HttpException
     */
    public static HttpResult doPost( String endPoint, Map<String,String> postParams) throws IOException, HttpException {
        // new HashMap() gives the target an empty header map rather than null; the GET shortcuts
        // below pass null headers instead.
        return doPost( endPoint, new HashMap(), postParams, null, null, -1 );
    }

    public static HttpResult doPost( String[] iplist, String endPoint, Map<String,String> postParams) throws IOException, HttpException {
        return doPost( iplist, endPoint, new HashMap(), postParams, null, null, -1 );
    }

    /**
     * Caller-supplied headers are kept; only the credentials and the -1 timeout are defaulted.
     */
    public static HttpResult doPost( String endPointS, Map<String,String> requestHeaders, Map<String,String> postParams) throws IOException, HttpException {
        return doPost( endPointS, requestHeaders, postParams, null, null, -1 );
    }

    public static HttpResult doPost( String[] iplist, String endPointS, Map<String,String> requestHeaders, Map<String,String> postParams) throws IOException, HttpException {
        return doPost( iplist, endPointS, requestHeaders, postParams, null, null, -1 );
    }

    public static HttpResult doPost( final String[] iplist, final String endPoint, Map<String,String> requestHeaders, Map<String,String> postParams, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        // Sends the form parameters: null stands where the body-taking overloads put the body, and
        // postParams takes the position those overloads use for contentType.
        return HttpPost.doPost( iplist, endPoint, requestHeaders, null, postParams, username, password, timeoutMilliseconds );
    }

    public static HttpResult doPost( final String endPoint, Map<String,String> requestHeaders, Map<String,String> postParams, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, null, postParams, username, password, timeoutMilliseconds );
    }

    /**
     * Sends a ready-made string body with the caller's content type instead of url-encoded
     * parameters.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final String body, final String contentType, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final String body, final String contentType, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPost( iplist, endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    /**
     * Counterpart of the string-body overload for a body already held as bytes.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final byte[] body, final String contentType, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final byte[] body, final String contentType, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPost( iplist, endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    /**
     * parts maps each part name to an Object value and is passed as is to
     * HttpPost.doPostMultiPart; no defaults are filled in here.
     */
    public static HttpResult doPostMultiPart( final String endPoint, final Map<String,String> requestHeaders, Map<String,Object> parts, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPostMultiPart( endPoint, requestHeaders, parts, username, password, timeoutMilliseconds );
    }

    public static HttpResult doPostMultiPart( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, Map<String,Object> parts, String username, String password, final int timeoutMilliseconds) throws IOException, HttpException {
        return HttpPost.doPostMultiPart( iplist, endPoint, requestHeaders, parts, username, password, timeoutMilliseconds );
    }



    /**
     * Perform a GET request to an HTTP/HTTPS connection
     * @param url The URL of the endpoint to connect to
     * @return
     * @throws IOException
     */
    public static HttpResult doGet( String url ) throws IOException, HttpException {
        // Build with default settings
        return doGet( url, null, null, null, null, -1 );
    }

    /**
     * Like doGet(url) with an iplist added: no headers, no URI parameters, no credentials and a -1
     * timeout.
     */
    public static HttpResult doGet( String[] iplist, String url ) throws IOException, HttpException {
        // Build with default settings
        return doGet( iplist, url, null, null, null, null, -1 );
    }

    /**
     * uriParams go to HttpGet as given; request headers are null here, unlike the empty map the
     * POST shortcuts supply.
     */
    public static HttpResult doGet( String url, Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( url, null, uriParams, null, null, -1 );
    }

    public static HttpResult doGet( String[] iplist, String url, Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( iplist, url, null, uriParams, null, null, -1 );
    }

    public static HttpResult doGet( String url, Map<String,String> requestHeaders, Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( url, requestHeaders, uriParams, null, null, -1 );
    }

    public static HttpResult doGet( String[] iplist, String url, Map<String,String> requestHeaders, Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( iplist, url, requestHeaders, uriParams, null, null, -1 );
    }

    /**
     * Full GET form without a list: null is passed for iplist, so HttpGet.doGet serves both the
     * list and no-list cases.
     */
    public static HttpResult doGet( String endPoint, Map<String,String> requestHeaders, Map<String,String> uriParams, String username, String password, int timeoutMilliseconds) throws IOException, HttpException {
        return HttpGet.doGet( null, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds );
    }

    /**
     * Every argument is forwarded unchanged, including a null or empty iplist.
     */
    public static HttpResult doGet( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final Map<String,String> uriParams, String username, String password, int timeoutMilliseconds) throws IOException, HttpException {
        return HttpGet.doGet( iplist, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds );
    }

}
