/*
 * Declares the operations of an S3 client over buckets and keys: storing, fetching, renaming,
 * deleting and listing objects, setting an object's ACL and producing signed URLs. Calls that
 * return S3Result hand back the files, body and headers for the caller to read, while the others
 * report success as a boolean or give a URL string. Overloads of put and get let the caller add an
 * ACL, metadata, storage class, read timeout, output stream or byte range.
 */
package org.aw20.amazon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.aw20.net.HttpException;

/**
 * The calls of an S3 client.
 */
public interface S3 {

	public boolean setObjectAcl(String bucket, String key, String acl) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	/**
	 * Stream uploads take the byte count as a separate argument, since an InputStream carries no
	 * length of its own.
	 */
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is ) throws S3Exception, HttpException, IOException;

	public boolean put( String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException;

	/**
	 * rename, delete, the signed-URL calls, getInfo and the listings declare only S3Exception, so
	 * callers need not catch HttpException or IOException for them.
	 */
	public boolean rename( String bucket, String srcKey, String destKey ) throws S3Exception;

	public boolean delete( String bucket, String key ) throws S3Exception;

	public String getSignedUrlFromNow( String bucket, String key, long expirationTimeSeconds ) throws S3Exception;

	public String getSignedUrl( String bucket, String key, long expirationTimeSecondsSinceEpoch ) throws S3Exception;

	public S3Result get( String bucket, String key, String eTag ) throws S3Exception, HttpException, IOException;

	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream ) throws S3Exception, HttpException, IOException;

	public S3Result get( String bucket, String key, String eTag, int readTimeout, String range ) throws S3Exception, HttpException, IOException;

	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range ) throws S3Exception, HttpException, IOException;

	public S3Result getInfo( String bucket, String key ) throws S3Exception;

	public S3Result bucketListAll( String bucket, String prefix ) throws S3Exception;

	/**
	 * S3Example calls this with a null prefix and keymarker, "/" as delimiter and 1000 as maxItem,
	 * then reads getFiles.
	 */
	public S3Result bucketList( String bucket, String prefix, String delimiter, String keymarker, int maxItem ) throws S3Exception;

	public S3Result bucketList() throws S3Exception;

}
