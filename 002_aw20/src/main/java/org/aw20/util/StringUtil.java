package org.aw20.util;

public class StringUtil {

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
