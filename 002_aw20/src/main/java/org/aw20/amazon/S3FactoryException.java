package org.aw20.amazon;

/**
 * Makes the S3Exception thrown for a failed request.
 */
public class S3FactoryException {

	/**
	 * For an error response: the code, the server's text and the text that was signed.
	 */
	public static S3Exception getS3Exception( int responseCode, String message, String stringToSign ) {
		return new S3Exception( "S3 response " + responseCode + ": " + message + "\nString to sign:\n" + stringToSign );
	}

	/**
	 * For a request that failed with an exception; responseCode is -1 when no response arrived.
	 */
	public static S3Exception getS3Exception( int responseCode, Exception cause ) {
		S3Exception e = new S3Exception( "S3 response " + responseCode + ": " + cause );
		e.initCause( cause );
		return e;
	}
}
