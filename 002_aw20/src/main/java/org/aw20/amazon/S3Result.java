package org.aw20.amazon;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an S3 call gave back: the URL, the status, the body of a get, the files of a listing and
 * the headers of the response and of the listing.
 */
public class S3Result {

	public String fullUrl;
	public int responseCode = -1;
	public ByteArrayOutputStream fileContents;

	private final List<S3File> files = new ArrayList<S3File>();
	private final Map<String,String> xmlHeaders = new HashMap<String,String>();
	private final Map<String,String> httpHeaders = new HashMap<String,String>();

	public void addFile( S3File file ) {
		files.add( file );
	}

	public void addFiles( List<S3File> _files ) {
		files.addAll( _files );
	}

	public List<S3File> getFiles() {
		return files;
	}

	public void setXmlHeader( String name, String value ) {
		xmlHeaders.put( name, value );
	}

	/**
	 * A field of a bucket listing, such as IsTruncated or NextMarker; null when it was not sent.
	 */
	public String getXmlHeader( String name ) {
		return xmlHeaders.get( name );
	}

	public void setHttpHeader( String name, String value ) {
		httpHeaders.put( name == null ? null : name.toLowerCase(), value );
	}

	/**
	 * The first value of a response header, the name matched whatever its case; null when absent.
	 */
	public String getHttpHeader( String name ) {
		return httpHeaders.get( name.toLowerCase() );
	}
}
