package org.aw20.util;

public class StringUtil {

	/**
	 * Replaces every occurrence of each token with the replacement at the same index.
	 */
	public static String tokenReplace( String text, String[] tokens, String[] replacements ){
		String result = text;
		for ( int x = 0; x < tokens.length; x++ ) {
			result = result.replace( tokens[x], replacements[x] );
		}
		return result;
	}

	/**
	 * The text as an int; defaultValue when it is null or not a number.
	 */
	public static int toInteger( String text, int defaultValue ){
		if ( text == null ) {
			return defaultValue;
		}
		try {
			return Integer.parseInt( text.trim() );
		} catch ( NumberFormatException e ) {
			return defaultValue;
		}
	}
}
