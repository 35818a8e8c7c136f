/*
 * Checked exception for failed S3 calls, built from a message or a cause.
 */
package org.aw20.amazon;

public class S3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public S3Exception( String message ) {
		super( message );
	}

	public S3Exception( Exception cause ) {
		super( cause );
	}
}
