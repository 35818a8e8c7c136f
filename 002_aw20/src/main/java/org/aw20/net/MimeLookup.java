package org.aw20.net;

import java.net.URLConnection;

public class MimeLookup {

	/**
	 * The MIME type for a file by its name; application/octet-stream when the extension is unknown.
	 */
	public static String getMimeType( String path ){
		String type = URLConnection.guessContentTypeFromName( path );
		return type == null ? "application/octet-stream" : type;
	}
}
