package org.aw20.amazon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing shared by the S3 clients.
 */
public abstract class S3Base {

	protected String secretKey;

	protected S3Base() {
	}

	/**
	 * The version-2 request signature: Base64 of the HmacSHA1 of the text under secretKey.
	 */
	protected String signAmazonString( String stringToSign ) {
		try {
			Mac mac = Mac.getInstance( "HmacSHA1" );
			mac.init( new SecretKeySpec( secretKey.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
			return Base64.getEncoder().encodeToString( mac.doFinal( stringToSign.getBytes( StandardCharsets.UTF_8 ) ) );
		} catch ( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * URL-encodes each '/'-separated segment of a key for a URL path, a space as %20, keeping the '/'.
	 */
	protected String encodeKey( String key ) throws UnsupportedEncodingException {
		String[] segments = key.split( "/", -1 );
		StringBuilder sb = new StringBuilder( key.length() + 16 );
		for ( int x = 0; x < segments.length; x++ ) {
			if ( x > 0 )
				sb.append( "/" );
			sb.append( URLEncoder.encode( segments[x], "UTF-8" ).replace( "+", "%20" ) );
		}
		return sb.toString();
	}
}
