package org.aw20.amazon;

import java.util.List;

/**
 * An entry of a listing: an object (from a Contents block), a directory (from a CommonPrefixes
 * block) or a bucket (its name and creation date).
 */
public class S3File {

	private String name;
	private String date;
	private String eTag;
	private long size;
	private boolean directory;

	public S3File( String xmlBlock ) {
		name = first( xmlBlock, "Key" );
		if ( name == null ) {
			name = first( xmlBlock, "Prefix" );
			directory = true;
		} else {
			date = first( xmlBlock, "LastModified" );
			eTag = first( xmlBlock, "ETag" );
			String s = first( xmlBlock, "Size" );
			size = ( s == null ? 0 : Long.parseLong( s ) );
		}
	}

	public S3File( String _name, String creationDate ) {
		name = _name;
		date = creationDate;
	}

	private static String first( String xml, String elem ) {
		List<String> el = S3AwImpl.getElements( xml, elem );
		return el.size() == 0 ? null : el.get(0);
	}

	/**
	 * The key of an object, the prefix of a directory or the name of a bucket.
	 */
	public String getName() {
		return name;
	}

	/**
	 * LastModified of an object, CreationDate of a bucket; null for a directory.
	 */
	public String getDate() {
		return date;
	}

	public String getETag() {
		return eTag;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}
}
