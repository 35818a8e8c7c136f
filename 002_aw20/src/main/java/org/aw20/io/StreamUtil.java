package org.aw20.io;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

	/**
	 * Closes an input or output stream; null is ignored and so is an error while closing.
	 */
	public static void closeStream( Closeable stream ){
		if ( stream == null ) {
			return;
		}
		try {
			stream.close();
		} catch ( IOException ignored ) {
		}
	}
}
