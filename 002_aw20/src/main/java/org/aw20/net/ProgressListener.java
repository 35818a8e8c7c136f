package org.aw20.net;

import org.aw20.amazon.S3Listener;

/**
 * Passes the progress of a transfer, with the name of the file being moved, to an S3Listener.
 */
public class ProgressListener {

	private final S3Listener listener;
	private final String fileName;

	public ProgressListener( S3Listener _listener, String _fileName ){
		listener = _listener;
		fileName = _fileName;
	}

	/**
	 * Called after each chunk; totalLength is -1 when the length is not known.
	 */
	public void onChunk( int chunkSize, long totalSoFar, long totalLength ){
		listener.onProgress( fileName, totalSoFar, totalLength );
	}
}
