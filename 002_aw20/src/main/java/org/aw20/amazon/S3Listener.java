package org.aw20.amazon;

/**
 * Told of the progress of an upload or a download.
 */
public interface S3Listener {

	/**
	 * @param fileName the last segment of the key
	 * @param bytesSoFar bytes moved so far
	 * @param totalBytes the length of the whole transfer, -1 when it is not known
	 */
	public void onProgress( String fileName, long bytesSoFar, long totalBytes );
}
