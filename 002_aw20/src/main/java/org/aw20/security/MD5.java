/*
 * Computes the MD5 of a string's UTF-8 bytes as hex text.
 */
package org.aw20.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The MD5 digest of the UTF-8 text, as 32 lowercase hex digits.
	 */
	public static String getDigest( String text ){
		try {
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
			StringBuilder sb = new StringBuilder( 32 );
			for ( byte b : digest ) {
				// Masking keeps the value from 0 to 255, so %02x gives two digits: byte -1 becomes
				// 255 and prints as ff.
				sb.append( String.format( "%02x", b & 0xFF ) );
			}
			return sb.toString();
		} catch ( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}
}
