/*
 * Sends signed REST requests to Amazon S3 to upload objects, set canned ACLs, copy, delete,
 * download, read object headers, list buckets and make pre-signed GET links. Object requests share
 * one path: make the key start with "/", run it through encodeKey, and build a newline-separated
 * string-to-sign from the verb, content type, date, x-amz- headers and resource. They then sign it
 * with signAmazonString and send the same values as headers, plus an "AWS id:signature"
 * Authorization header, through the org.aw20.net HTTP classes. A status of 300 or more, or an
 * IOException, becomes an S3Exception built by S3FactoryException. The overloads of put and get
 * each lead into one full form, and listing replies are cut apart by getElements.
 */
package org.aw20.amazon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.aw20.net.HttpBase;
import org.aw20.net.HttpDelete;
import org.aw20.net.HttpException;
import org.aw20.net.HttpGet;
import org.aw20.net.HttpHead;
import org.aw20.net.HttpPut;
import org.aw20.net.HttpResult;
import org.aw20.net.ProgressListener;

/**
 * Builds on S3Base, which holds secretKey and supplies signAmazonString and encodeKey; the only
 * instance state is what the constructor sets.
 */
public class S3AwImpl extends S3Base implements S3 {
	
	/**
	 * Access key id, placed before the colon in each Authorization header and as AWSAccessKeyId in
	 * signed URLs.
	 */
	private String id;
	/**
	 * Formats the current time for both the Date header and the signed text; its pattern ends in a
	 * space and callers append "GMT" themselves.
	 */
	private SimpleDateFormat df;
	/**
	 * Always ends in "/", and keys always start with "/", so host + bucket + key yields a scheme,
	 * host, bucket and key each separated by one slash.
	 */
	private String host;
	/**
	 * Optional; when non-null, put and get wrap it in a ProgressListener named after the last path
	 * segment of the encoded key.
	 */
	private S3Listener listener;


	/**
	 * Leaves every field unset, while the request methods read df, host and id.
	 */
	protected S3AwImpl() {
	}
	
	public S3AwImpl( String awsId, String secretKey ) {
		this( awsId, secretKey, "http://s3.amazonaws.com/" );
	}
	public S3AwImpl( String awsId, String secretKey, String host ) {
		this( awsId, secretKey, host, null );
	}
	public S3AwImpl( String awsId, String secretKey, S3Listener listener ) {
		this( awsId, secretKey, "http://s3.amazonaws.com/", listener );
	}
	public S3AwImpl( String awsId, String secretKey, String host, S3Listener listener ) {
		this.id = awsId;
		this.host = host;
		this.secretKey = secretKey;
		if ( !this.host.startsWith("http") )
			this.host = "http://" + this.host;
		if( !this.host.endsWith("/") )
			this.host = this.host + "/";
		
		// Locale.US keeps day and month names in English and the GMT zone fixes the clock,
		// whatever the JVM defaults are.
		String fmt = "EEE, dd MMM yyyy HH:mm:ss ";
		
		df = new SimpleDateFormat( fmt, Locale.US );
		df.setTimeZone( TimeZone.getTimeZone("GMT") );
		
		this.listener = listener;
	}

	/**
	 * Changes the canned ACL of an existing object with a PUT to the ?acl subresource. Returns
	 * false without a request when key, bucket or acl is missing. An ACL outside the six canned
	 * names throws S3Exception before any network work, and so does a status of 300 or more or an
	 * IOException; otherwise it returns true.
	 */
	@Override
	public boolean setObjectAcl(String bucket, String key, String acl) throws S3Exception, HttpException, IOException {

		// Nothing to do without a key, bucket and ACL
		if ( key == null || key == "" || bucket == null || acl == null || acl == "" ) 
			return false;
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		// Convert to lowercase, to simplify testing
		acl = acl.toLowerCase();
		
		// Check the ACL is one of the canned ACLs
		if (
			!acl.equals("private") &&
			!acl.equals("public-read") &&
			!acl.equals("public-read-write") &&
			!acl.equals("authenticated-read") &&
			!acl.equals("bucket-owner-read") &&
			!acl.equals("bucket-owner-full-control")
		) {
			throw new S3Exception("Invalid ACL: private | public-read | public-read-write | authenticated-read | bucket-owner-read | bucket-owner-full-control");
		}
		
		// Formatted once so the signed text and the Date header carry the identical string; two
		// separate calls could fall on different seconds.
		String date = df.format( new Date() ) + "GMT";
		
		// Stays -1 when an IOException occurs before any response arrives, and that value is what
		// S3FactoryException receives.
		int responseCode = -1;
		
		try {
		
			key = encodeKey( key );
			
			StringBuilder buf = new StringBuilder();
			// The verb is followed by empty Content-MD5 and Content-Type lines, since this request
			// has no body.
			buf.append( "PUT\n\n\n" );
			buf.append(date).append("\n");
			buf.append("x-amz-acl:").append(acl).append("\n");		// Include the ACL
			// The ?acl subresource is part of the signed resource, matching the suffix on the URL
			// below.
			buf.append( "/" + bucket + key + "?acl" );
			
			String signature = signAmazonString( buf.toString() );
			
			String fullUrl = host + bucket + key + "?acl";
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			requestHeaders.put("x-amz-acl", acl);
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpPut httpPut = new HttpPut( fullUrl );
			httpPut.setRequestHeaders( requestHeaders );
			
			HttpResult result = httpPut.execute();
			responseCode = result.getResponseCode();
			
			if ( responseCode >= 300 ) {
				// The string-to-sign goes into the exception so a signature mismatch can be
				// compared with what was signed.
				throw S3FactoryException.getS3Exception( responseCode, "Received response code "+responseCode + ": " +result.getBodyAsString(), buf.toString() );
			}
			
			return true;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}		
	}

	
	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, inputFile, null, null );
	}
	
	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, inputFile, "private", metaData, storageClass );
	}

	
	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, inputFile, acl, null, null );
	}

	
	/**
	 * Opens the file, uses its length as Content-Length and delegates to the stream form; the
	 * stream is closed in finally whatever happens, and close failures are ignored.
	 */
	@Override
	public boolean put( String bucket, String key, String mimeType, File inputFile, String acl, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException {
		
		// Checked first so a missing file gives a FileNotFoundException naming the absolute path.
		if ( !inputFile.exists() ) {
			throw new FileNotFoundException( inputFile.getAbsolutePath() + " does not exist" );
		}
		
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream( inputFile );		
			return put( bucket, key, mimeType, inputFile.length(), fin, acl, metaData, storageClass );
		} finally {
			if ( fin != null )
				try {
					fin.close();
				} catch( IOException e ){}
		}
		
	}
	

	/**
	 * Uses the private ACL and no metadata or storage class; size becomes Content-Length, so it
	 * must equal the number of bytes is will yield.
	 */
	@Override
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is ) throws S3Exception, HttpException, IOException {
		return put( bucket, key, mimeType, size, is, "private", null, null );
	}
	
	
	/**
	 * Signed text order is verb, empty Content-MD5, mimeType, date, the x-amz- headers sorted by
	 * name, then "/bucket/key". Returns false for a missing key or bucket, throws S3Exception for
	 * a status of 300 or more or an IOException, and returns true otherwise. The caller's stream
	 * is not closed here.
	 */
	@Override
	public boolean put( String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String,String>  metaData, String storageClass ) throws S3Exception, HttpException, IOException {

		// Nothing to do without a key and bucket
		if ( key == null || key == "" || bucket == null || bucket == "" ) 
			return false;
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		// Encoded once, before signing, so the signed resource, the URL and the progress file name
		// all use the same form.
		key = encodeKey( key );
		
		String date = df.format( new Date() ) + "GMT";
		StringBuilder buf;
		
		int responseCode = -1;
		
		try {
		
			buf = new StringBuilder();
			buf.append( "PUT\n\n" );
			buf.append( mimeType ).append( "\n" );
			buf.append( date ).append( "\n" );
			
			// The ACL sorts before the other x-amz- headers in the signed text.
			if ( acl != null )
				buf.append( "x-amz-acl:" + acl ).append("\n");
			
			// Each metadata pair is signed here, with its name lowercased and sorted as S3 lists the
			// x-amz- headers, and sent again as a header below. Both loops read the same keys.
			if ( metaData != null ) {
				// Example: keys "Zeta" and "alpha" sort as alpha, Zeta and are signed as
				// x-amz-meta-alpha then x-amz-meta-zeta. Two keys that differ only in case
				// collapse to one entry here, so only one line is signed for them.
				TreeMap<String,String> sortedMetaData = new TreeMap<String,String>( String.CASE_INSENSITIVE_ORDER );
				sortedMetaData.putAll( metaData );
				Iterator<String> k = sortedMetaData.keySet().iterator();
				while ( k.hasNext() ) {
					String mk = k.next();
					// The value is looked up in the caller's map under the key the TreeMap kept.
					String md = metaData.get(mk);
					buf.append( "x-amz-meta-" + mk.toLowerCase() + ":" + md ).append("\n");
				}
			}
			
			// Storage class comes after the metadata because "x-amz-s" sorts after "x-amz-m". It
			// is uppercased in both the signed text and the header so the two match, e.g.
			// "standard" becomes "STANDARD".
			if ( storageClass != null )
				buf.append( "x-amz-storage-class:" + storageClass.toUpperCase() ).append("\n");
			buf.append( "/" + bucket + key );
			
			String signature = signAmazonString( buf.toString() );
			
			String fullUrl = host + bucket + key;
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			
			if ( acl != null )
				requestHeaders.put("x-amz-acl", acl);
			if ( storageClass != null )
				requestHeaders.put("x-amz-storage-class", storageClass.toUpperCase());
			if ( metaData != null ) {
				Iterator<String> k = metaData.keySet().iterator();
				while ( k.hasNext() ) {
					String mk = k.next();
					String md = metaData.get(mk);
					requestHeaders.put("x-amz-meta-" + mk, md );
				}
			}
			
			requestHeaders.put("Date", date);
			requestHeaders.put("Content-Length", String.valueOf( size ) );
			// Content-Type repeats mimeType, which was signed on the third line; the header and
			// the signed value have to agree for the signature to hold.
			requestHeaders.put("Content-Type", mimeType);
		
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
						
			HttpPut httpPut = new HttpPut( fullUrl );
			httpPut.setRequestHeaders( requestHeaders );
			httpPut.setInputStream( is );
			
			if ( listener != null ) {
				// Example: an encoded key that reads "/docs/a.txt" here reports progress as
				// "a.txt".
				String fileName = key.substring( key.lastIndexOf("/") + 1 );
			
				ProgressListener progressListener = new ProgressListener( listener, fileName );
				httpPut.setProgressListener( progressListener );
	        }
			
			HttpResult result = httpPut.execute();
			
			responseCode = result.getResponseCode();
			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, "Received response code "+responseCode + ": " +result.getBodyAsString(), buf.toString() );
			}
			
			return true;
			
		} catch ( IOException e ) {
			e.printStackTrace();
			throw S3FactoryException.getS3Exception( responseCode, e );
		}		
	}
	

	/**
	 * Performs a server-side copy: a PUT to destKey whose x-amz-copy-source header names the
	 * source, so the object data never passes through this client. A leading "/" on bucket is
	 * stripped and both keys gain one, so bucket "/b" with keys "x" and "y" signs source "/b/x"
	 * and resource "/b/y", before encodeKey.
	 */
	@Override
	public boolean rename( String bucket, String srcKey, String destKey ) throws S3Exception {

		// Ensure all is well
		if ( srcKey == null || srcKey == "" || destKey == null || destKey == "" || bucket == "" || bucket == null ) 
			return false;
		
		// Make sure it starts with /
		if ( !srcKey.startsWith("/") )
			srcKey = "/" + srcKey;
		
		// Make sure it starts with /
		if ( !destKey.startsWith("/") )
			destKey = "/" + destKey;
		
		// Remove the / from the bucket 
		if ( bucket.startsWith("/") )
			bucket = bucket.substring(1);
		
		int responseCode = -1;
		
		try {
			
			srcKey = encodeKey( srcKey );
			destKey = encodeKey( destKey );
			
			String date = df.format( new Date() ) + "GMT";
			
			StringBuilder buf = new StringBuilder();
			buf.append( "PUT\n\n\n" );
			buf.append(date).append("\n");
			// The copy source is an x-amz- header, so it is signed here with exactly the value
			// sent in the headers below.
			buf.append("x-amz-copy-source:/").append( bucket + srcKey ).append("\n");		// Source is defined
			buf.append( "/" + bucket + destKey );
			
			String signature = signAmazonString( buf.toString() );
			
			String fullUrl = host + bucket + destKey;
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			
			requestHeaders.put("Date", date);
			requestHeaders.put("x-amz-copy-source", "/" + bucket + srcKey);
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpPut httpPut = new HttpPut( fullUrl );
			httpPut.setRequestHeaders( requestHeaders );
			
			HttpResult result = httpPut.execute();
			responseCode = result.getResponseCode();
			
			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, result.getBodyAsString(), buf.toString() );
			}
			
			return true;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}		
	}

	
	/**
	 * Returns false on a missing key or bucket. Throws S3Exception when encoding fails, on a
	 * status of 300 or more, or on an IOException.
	 */
	@Override
	public boolean delete( String bucket, String key ) throws S3Exception {

		// Nothing to do without a key and bucket
		if ( key == null || key == "" || bucket == null || bucket == "" ) 
			return false;
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		// Kept outside the next try, so an encoding failure becomes a plain S3Exception; otherwise
		// the IOException handler below would catch it, since UnsupportedEncodingException is an
		// IOException.
		try {
			key = encodeKey( key );
		} catch ( UnsupportedEncodingException e1 ) {
			throw new S3Exception( e1 );
		}
		
		int responseCode = -1;
		
		try {
		
			String date = df.format( new Date() ) + "GMT";
			StringBuilder buf = new StringBuilder();
			buf.append( "DELETE\n\n\n" );
			buf.append(date).append("\n");
			buf.append( "/" + bucket + key );
			
			String signature = signAmazonString( buf.toString() );
			
			String fullUrl = host + bucket + key;
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpResult result = HttpDelete.doDelete( fullUrl, requestHeaders, null );
			responseCode = result.getResponseCode();
			if ( responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( responseCode, result.getBodyAsString(), buf.toString() );
			}
			
			return true;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( responseCode, e );
		}		
	}
	
	
	/**
	 * Example: with the clock at 1,000,000,000 seconds and 3600 requested, Expires becomes
	 * 1,000,003,600.
	 */
	@Override
	public String getSignedUrlFromNow( String bucket, String key, long expirationTimeSeconds ) throws S3Exception {
		return getSignedUrl( bucket, key, (System.currentTimeMillis()/1000L) + expirationTimeSeconds );
	}

	
	/**
	 * Builds a query-string authenticated GET link in which the expiry, in epoch seconds, takes
	 * the place of the date line in the signed text. Returns an empty string for a missing key or
	 * bucket and wraps any failure in S3Exception.
	 */
	@Override
	public String getSignedUrl( String bucket, String key, long expirationTimeSecondsSinceEpoch ) throws S3Exception {

		// Nothing to sign without a key and bucket
		if ( key == null || key == "" || bucket == null || bucket == "" ) 
			return "";
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		try {
			key = encodeKey( key );

			StringBuilder buf = new StringBuilder();
			buf.append( "GET\n\n\n" );
			// Must be the same number later written as Expires, because the server rebuilds this
			// text from the URL.
			buf.append( String.valueOf( expirationTimeSecondsSinceEpoch ) ).append("\n");
			buf.append( "/" + bucket + key );
			
			String signature = signAmazonString( buf.toString() );
			
			StringBuilder s3Url = new StringBuilder(128);
			s3Url.append( host );
			s3Url.append( bucket ).append( key );
			s3Url.append( "?AWSAccessKeyId=" ).append( id );
			s3Url.append( "&Expires=" ).append( expirationTimeSecondsSinceEpoch );
			// URL-encoded so any reserved characters in the signature reach the server unchanged
			// inside the query string.
			s3Url.append( "&Signature=" ).append( URLEncoder.encode( signature, "UTF-8" ) );
			
			return s3Url.toString();
		
		} catch ( Exception e ) {
			throw new S3Exception( e );
		}
	}
	
	
	/**
	 * Uses a 30000 ms read timeout and no output stream, so the body is buffered in the result.
	 */
	@Override
	public S3Result get( String bucket, String key, String eTag ) throws S3Exception, HttpException, IOException {
		return get( bucket, key, eTag, 30000, null, null );
	}
	
	
	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream ) throws S3Exception, HttpException, IOException {
		return get( bucket, key, eTag, readTimeout, outStream, null );
	}
	
	
	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, String range ) throws S3Exception, HttpException, IOException {
		return get( bucket, key, eTag, readTimeout, null, range );
	}
	
	
	/**
	 * With eTag set, sends If-None-Match, and a 304 reply returns a result holding only fullUrl
	 * and responseCode. Range is sent verbatim and is not signed; any other status of 300 or more
	 * throws. On success the response headers are copied into the result, and the body goes into
	 * fileContents only when outStream is null.
	 */
	@Override
	public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range ) throws S3Exception, HttpException, IOException {

		// Nothing to fetch without a key and bucket
		if ( key == null || key == "" || bucket == null || bucket == "" ) 
			return null;
		
		// Created early so the IOException handler can pass on whatever response code has been
		// stored by then.
		S3Result s3Result = new S3Result();
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		try {
			key = encodeKey( key );
		} catch ( UnsupportedEncodingException e1 ) {
			throw new S3Exception( e1 );
		}
		
		try {
		
			String date = df.format( new Date() ) + "GMT";
			StringBuilder buf = new StringBuilder();
			// Range and If-None-Match are not x-amz- headers, so the signed text is only the verb,
			// empty MD5 and type lines, the date and the resource.
			buf.append( "GET\n\n\n" );
			buf.append(date).append("\n");
			buf.append( "/" + bucket + key );
			
			String signature = signAmazonString( buf.toString() );
			
			s3Result.fullUrl = host + bucket + key;
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			
			if ( range != null )
				requestHeaders.put("Range", range);
			
			if ( eTag != null )
				requestHeaders.put("If-None-Match", eTag);
			
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpGet httpGet = new HttpGet( s3Result.fullUrl );
			httpGet.setRequestHeaders( requestHeaders );
			httpGet.setTimeoutMilliseconds( readTimeout );
			httpGet.setOutputStream( outStream );
			
			if (listener != null) {
				String fileName = key.substring(key.lastIndexOf("/") + 1);
				httpGet.setProgressListener(new ProgressListener(listener, fileName));
			}
			
			HttpResult result = httpGet.execute();
			s3Result.responseCode = result.getResponseCode();
			
			if ( s3Result.responseCode == HttpBase.HTTP_NOT_MODIFIED ) {
				return s3Result;
            }
            
            else if ( s3Result.responseCode >= 300 ) {
                throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
            }
			
			readHttpHeaders( result.getHeaderFields(), s3Result );
			
			// When the caller supplied a stream it was handed to HttpGet, and fileContents stays
			// unset.
			if( outStream == null ) {
				s3Result.fileContents = new ByteArrayOutputStream();
				s3Result.fileContents.write( result.getBody() );
			}
			
			return s3Result;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}		
	}
	
	
	/**
	 * Sends a signed HEAD with a fixed 30000 ms timeout and fills the result from the response
	 * headers only. A 304 returns just fullUrl and responseCode, and other statuses of 300 or more
	 * throw.
	 */
	@Override
	public S3Result getInfo( String bucket, String key ) throws S3Exception {

		if ( key == null || key == "" || bucket == null || bucket == "" ) 
			return null; 
		
		S3Result s3Result = new S3Result();
		
		// Make sure it starts with /
		if ( !key.startsWith("/") )
			key = "/" + key;
		
		
		try {
		
			key = encodeKey( key );
		
			String date = df.format( new Date() ) + "GMT";
			StringBuilder buf = new StringBuilder();
			buf.append( "HEAD\n\n\n" );
			buf.append(date).append("\n");
			buf.append( "/" + bucket + key );
			
			String signature = signAmazonString( buf.toString() );
			
			s3Result.fullUrl = host + bucket + key;
			
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpResult result = HttpHead.doHead( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );
			s3Result.responseCode = result.getResponseCode();
			
			if ( s3Result.responseCode == HttpBase.HTTP_NOT_MODIFIED ) 
				return s3Result; 
			else if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}
			
			readHttpHeaders( result.getHeaderFields(), s3Result );
			
			return s3Result;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}
	}
	
	
	/**
	 * Pages through bucketList with delimiter "/" and 1000 keys per page, passing each page's
	 * NextMarker as the next marker while IsTruncated reads "true". Entries from every page gather
	 * in one result whose responseCode is the last page's. A page with any status other than 200
	 * ends the loop and keeps what was gathered so far.
	 */
	@Override
	public S3Result bucketListAll( String bucket, String prefix ) throws S3Exception {

		if ( bucket == null || bucket == "" ) 
			return null; 
		
		S3Result s3Result = new S3Result();
		boolean hasMoreToGet = false;
		
		String keymarker = null;
		do {
			// Fetch the next page of the listing
			S3Result pageResults = bucketList( bucket, prefix, "/", keymarker, 1000 );
			
			s3Result.responseCode = pageResults.responseCode;
			
			if ( pageResults.responseCode == HttpBase.HTTP_OK ) {
				s3Result.addFiles( pageResults.getFiles()  );
				// Example: pages of 1000, 1000 and 200 entries take three calls, the first two
				// truncated, and the result ends with 2200 entries.
				if ( pageResults.getXmlHeader("IsTruncated").equals("true") ) {
					keymarker = pageResults.getXmlHeader("NextMarker");
					hasMoreToGet = true;
				} else
					hasMoreToGet = false;
				
			} else
				hasMoreToGet = false;
			
		} while ( hasMoreToGet );
		
		return s3Result;
	}
	
	
	/**
	 * A maxItem of 5000 is cut to 1000 and gives "?max-keys=1000". Prefix, delimiter and marker
	 * are appended URL-encoded only when non-null, and only "/bucket" is signed, since these query
	 * parameters are not part of the signed resource.
	 */
	@Override
	public S3Result bucketList( String bucket, String prefix, String delimiter, String keymarker, int maxItem ) throws S3Exception {

		if ( bucket == null || bucket.equals("") ) 
			return null; 
		
		// Limit the maxItems to 1000
		if ( maxItem > 1000 )
			maxItem = 1000;
		
		S3Result s3Result = new S3Result();
		
		try {
		
			String date = df.format( new Date() ) + "GMT";
			StringBuilder buf = new StringBuilder();
			buf.append( "GET\n\n\n" );
			buf.append(date).append("\n");
			buf.append( "/" + bucket );
			
			String signature = signAmazonString( buf.toString() );
			
			s3Result.fullUrl = host + bucket + "?max-keys="+maxItem;
			
			// Do we have a prefix to limit the returned contents?
			if ( prefix != null )
				s3Result.fullUrl += "&prefix="+URLEncoder.encode(prefix, "utf-8");
			
			// Do we have a delimiter?
			if ( delimiter != null )
				s3Result.fullUrl += "&delimiter="+URLEncoder.encode(delimiter, "utf-8");
			
			// If a marker has been specified, include it
			if ( keymarker != null )
				s3Result.fullUrl += "&marker="+URLEncoder.encode(keymarker, "utf-8");
				
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpResult result = HttpGet.doGet( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );
			s3Result.responseCode = result.getResponseCode();
			
			if ( s3Result.responseCode == HttpBase.HTTP_NOT_MODIFIED ) 
				return s3Result; 
			else if ( s3Result.responseCode >= 300 ) {
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			}
			
			// Only the first match of each listing-level element is stored as an XML header. Both
			// Contents and CommonPrefixes blocks become S3File entries in the same list.
			String xmlPacket = result.getBodyAsString();

			List<String> el = getElements( xmlPacket, "NextMarker" );
			if ( el.size() != 0 )
				s3Result.setXmlHeader( "NextMarker", el.get(0) );
			
			el = getElements( xmlPacket, "MaxKeys" );
			if ( el.size() != 0 )
				s3Result.setXmlHeader( "MaxKeys", el.get(0) );
			
			el = getElements( xmlPacket, "Delimiter" );
			if ( el.size() != 0 )
				s3Result.setXmlHeader( "Delimiter", el.get(0) );
			
			el = getElements( xmlPacket, "Prefix" );
			if ( el.size() != 0 )
				s3Result.setXmlHeader( "Prefix", el.get(0) );
			
			el = getElements( xmlPacket, "IsTruncated" );
			if ( el.size() != 0 )
				s3Result.setXmlHeader( "IsTruncated", el.get(0) );
			
			// Get the array of Contents
			List<String> contents = getElements( xmlPacket, "Contents" );
			Iterator<String> itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( xmlContents ) );
				
			}
			
			// Get the array of Common prefixes
			contents = getElements( xmlPacket, "CommonPrefixes" );
			itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( xmlContents ) );
				
			}
			
			return s3Result;
			
		} catch ( Exception e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}
	}
	
	/**
	 * Lists the account's buckets with a signed GET on the host root, whose signed resource is
	 * "/". The first Name and CreationDate of each Bucket element become one S3File.
	 */
	@Override
	public S3Result bucketList() throws S3Exception {

		S3Result s3Result = new S3Result();
		
		try {
		
			String date = df.format( new Date() ) + "GMT";
			StringBuilder buf = new StringBuilder();
			buf.append( "GET\n\n\n" ).append(date).append("\n/");
			
			String signature = signAmazonString( buf.toString() );
			
			s3Result.fullUrl = host;
				
			// Headers
			Map<String,String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Date", date);
			requestHeaders.put("Authorization", "AWS " + id + ":" + signature );
			
			HttpResult result = HttpGet.doGet( s3Result.fullUrl, requestHeaders, null, null, null, 30000 );
			s3Result.responseCode = result.getResponseCode();
			
			if ( s3Result.responseCode == HttpBase.HTTP_NOT_MODIFIED ) 
				return s3Result; 
			else if ( s3Result.responseCode >= 300 )
				throw S3FactoryException.getS3Exception( s3Result.responseCode, result.getBodyAsString(), buf.toString() );
			
			/*
			 * <?xml version="1.0" encoding="UTF-8"?>
			 * <ListAllMyBucketsResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">
			 *   <Owner>
			 *     <ID>xxxxxxxxxxxxxxxxxxxxxxxxx</ID>
			 *     <DisplayName>xxxxxxxxxxxxxxxxxxx</DisplayName>
			 *   </Owner>
			 *   <Buckets>
			 *     <Bucket>
			 *       <Name>bucket1</Name>
			 *       <CreationDate>2008-10-10T12:32:17.000Z</CreationDate>
			 *     </Bucket>
			 *   </Buckets>
			 * </ListAllMyBucketsResult>			
			 */
			String xmlPacket = result.getBodyAsString();

			// Get the array of Buckets
			List<String> contents = getElements( xmlPacket, "Bucket" );
			Iterator<String> itContents = contents.iterator();
			while ( itContents.hasNext() ) {
				String xmlContents = itContents.next();
				s3Result.addFile( new S3File( getElements( xmlContents, "Name" ).get(0), getElements( xmlContents, "CreationDate" ).get(0) ) );
			}
			
			return s3Result;
			
		} catch ( IOException e ) {
			throw S3FactoryException.getS3Exception( s3Result.responseCode, e );
		}
	}


	/**
	 * Plain string search, not XML parsing, returning the text between each start and end tag in
	 * document order; a start tag carrying attributes does not match. Example: "<a>x</a><a>y</a>"
	 * with "a" gives c1=0, c2=4 and "x", then c1=8, c2=12 and "y"; then no start tag is left and
	 * the loop ends.
	 */
	static List<String> getElements(String text, String elem) {
	
		List<String> list = new ArrayList<String>();
		
		String sTag = "<" + elem + ">";
		String eTag = "</" + elem + ">";
	
		int c1 = text.indexOf( sTag );
		int c2 = text.indexOf( eTag );
		while ( c1 != -1 && c2 != -1 ) {
			list.add( text.substring( c1+sTag.length(), c2 ) );
			// The next start tag is searched from the last end tag onward, so matches never
			// overlap.
			c1 = text.indexOf( sTag, c2 );
			if ( c1 != -1 )
				c2 = text.indexOf( eTag, c1 );
		}
		
		return list;
	}
	

	/**
	 * Stores only the first value of each header; a header with an empty or null value list is
	 * skipped.
	 */
	private void readHttpHeaders( Map<String,List<String>> headers, S3Result s3Packet ) {
		
		// Copy the first value of each header into the result
		Iterator<String> itHeaders = headers.keySet().iterator();
		while ( itHeaders.hasNext() ) {
			String hdr = itHeaders.next();
			List<String> valueList = headers.get( hdr );
			if ( valueList != null && valueList.size() > 0 )
				s3Packet.setHttpHeader( hdr, valueList.get(0) );

		}
	}
	

}
