package org.aw20.amazon;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.aw20.net.Http;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the S3 client against s3proxy, started in-process on loopback with version-2 signatures. */
public class S3AwImplTest {

	static S3Proxy proxy;
	static BlobStore store;
	static String host;
	static S3AwImpl s3;
	static final String B = "bucket";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		BlobStoreContext ctx = ContextBuilder.newBuilder( "transient" ).credentials( "identity", "credential" ).build( BlobStoreContext.class );
		store = ctx.getBlobStore();
		store.createContainerInLocation( null, B );
		proxy = S3Proxy.builder().blobStore( store ).endpoint( URI.create( "http://127.0.0.1:0" ) )
				.awsAuthentication( AuthenticationType.AWS_V2_OR_V4, "identity", "credential" ).build();
		proxy.start();
		while ( !"STARTED".equals( proxy.getState() ) )
			Thread.sleep( 10 );
		host = "http://localhost:" + proxy.getPort() + "/";
		s3 = new S3AwImpl( "identity", "credential", host );
	}

	@AfterClass
	public static void stop() throws Exception {
		proxy.stop();
	}

	File file( String text ) throws Exception {
		File f = tmp.newFile();
		Files.write( f.toPath(), text.getBytes() );
		return f;
	}

	String content( String key ) throws Exception {
		return new String( store.getBlob( B, key ).getPayload().openStream().readAllBytes() );
	}

	@Test
	public void putFilesAndStreams() throws Exception {
		assertTrue( s3.put( B, "put/plain.txt", "text/plain", file( "plain" ) ) );
		assertEquals( "plain", content( "put/plain.txt" ) );
		assertEquals( BlobAccess.PRIVATE, store.getBlobAccess( B, "put/plain.txt" ) );

		assertTrue( s3.put( B, "put/public.txt", "text/plain", file( "pub" ), "public-read" ) );
		assertEquals( BlobAccess.PUBLIC_READ, store.getBlobAccess( B, "put/public.txt" ) );

		Map<String,String> meta = new HashMap<>();
		meta.put( "zeta", "blue" );
		meta.put( "alpha", "red" );
		meta.put( "mid-key", "green" );
		meta.put( "Upper", "grey" );
		assertTrue( s3.put( B, "put/meta.txt", "text/plain", file( "meta" ), meta, "standard" ) );
		Map<String,String> stored = store.blobMetadata( B, "put/meta.txt" ).getUserMetadata();
		assertEquals( stored.toString(), 4, stored.size() );
		assertEquals( "grey", stored.get( "upper" ) );

		assertTrue( s3.put( B, "/put/stream.bin", "application/octet-stream", 3, new ByteArrayInputStream( "abc".getBytes() ) ) );
		assertEquals( "abc", content( "put/stream.bin" ) );

		try {
			s3.put( B, "put/none", "text/plain", new File( tmp.getRoot(), "missing" ) );
			fail();
		} catch ( FileNotFoundException e ) {
			assertTrue( e.getMessage().contains( "missing" ) );
		}
		assertFalse( s3.put( B, "", "text/plain", file( "x" ) ) );
	}

	@Test
	public void aclRenameAndDelete() throws Exception {
		s3.put( B, "acl/a b.txt", "text/plain", file( "renamed" ) );
		assertTrue( s3.setObjectAcl( B, "acl/a b.txt", "PUBLIC-READ" ) );
		assertEquals( BlobAccess.PUBLIC_READ, store.getBlobAccess( B, "acl/a b.txt" ) );
		assertTrue( s3.setObjectAcl( B, "acl/a b.txt", "private" ) );
		assertEquals( BlobAccess.PRIVATE, store.getBlobAccess( B, "acl/a b.txt" ) );
		try {
			s3.setObjectAcl( B, "acl/a b.txt", "everyone" );
			fail();
		} catch ( S3Exception e ) {
			assertTrue( e.getMessage().startsWith( "Invalid ACL" ) );
		}

		assertTrue( s3.rename( B, "acl/a b.txt", "acl/c d.txt" ) );
		assertEquals( "renamed", content( "acl/c d.txt" ) );

		assertTrue( s3.delete( B, "acl/c d.txt" ) );
		assertFalse( store.blobExists( B, "acl/c d.txt" ) );
	}

	@Test
	public void signedUrlsWorkWithoutCredentialsUntilTampered() throws Exception {
		s3.put( B, "signed/s p.txt", "text/plain", file( "secret" ) );
		String url = s3.getSignedUrlFromNow( B, "signed/s p.txt", 600 );
		assertEquals( "secret", Http.doGet( url ).getBodyAsString() );
		long expires = System.currentTimeMillis() / 1000 + 600;
		assertEquals( "secret", Http.doGet( s3.getSignedUrl( B, "signed/s p.txt", expires ) ).getBodyAsString() );

		String bad = url.replace( "&Signature=", "&Signature=AA" );
		assertEquals( 403, Http.doGet( bad ).getResponseCode() );
	}

	@Test
	public void getWithStreamRangeETagAndInfo() throws Exception {
		s3.put( B, "get/data.txt", "text/plain", file( "0123456789" ) );
		S3Result r = s3.get( B, "get/data.txt", null );
		assertEquals( 200, r.responseCode );
		assertEquals( "0123456789", r.fileContents.toString() );
		String eTag = r.getHttpHeader( "ETag" );

		List<Long> progress = new ArrayList<>();
		S3AwImpl withListener = new S3AwImpl( "identity", "credential", host, ( name, soFar, total ) -> {
			assertEquals( "data.txt", name );
			assertEquals( 10, total );
			progress.add( soFar );
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		withListener.get( B, "get/data.txt", null, 5000, out );
		assertEquals( "0123456789", out.toString() );
		assertEquals( Long.valueOf( 10 ), progress.get( progress.size() - 1 ) );

		r = s3.get( B, "get/data.txt", null, 5000, "bytes=2-4" );
		assertEquals( 206, r.responseCode );
		assertEquals( "234", r.fileContents.toString() );

		r = s3.get( B, "get/data.txt", eTag );
		assertEquals( 304, r.responseCode );
		assertNull( r.fileContents );

		r = s3.getInfo( B, "get/data.txt" );
		assertEquals( "10", r.getHttpHeader( "Content-Length" ) );
		assertEquals( eTag, r.getHttpHeader( "etag" ) );
	}

	@Test
	public void bucketListings() throws Exception {
		for ( String k : new String[] { "list/a.txt", "list/b.txt", "list/sub/c.txt" } )
			s3.put( B, k, "text/plain", file( k ) );

		S3Result all = s3.bucketList();
		assertEquals( B, all.getFiles().get( 0 ).getName() );
		assertNotNull( all.getFiles().get( 0 ).getDate() );

		S3Result r = s3.bucketList( B, "list/", "/", null, 1000 );
		assertEquals( "false", r.getXmlHeader( "IsTruncated" ) );
		List<S3File> files = r.getFiles();
		assertEquals( 3, files.size() );
		assertEquals( "list/a.txt", files.get( 0 ).getName() );
		assertEquals( 10, files.get( 0 ).getSize() );
		assertFalse( files.get( 0 ).isDirectory() );
		assertEquals( "list/sub/", files.get( 2 ).getName() );
		assertTrue( files.get( 2 ).isDirectory() );

		r = s3.bucketList( B, "list/", null, "list/a.txt", 1 );
		assertEquals( "true", r.getXmlHeader( "IsTruncated" ) );
		assertEquals( 1, r.getFiles().size() );
		assertEquals( "list/b.txt", r.getFiles().get( 0 ).getName() );

		store.createContainerInLocation( null, "many" );
		for ( int i = 0; i < 1005; i++ )
			store.putBlob( "many", store.blobBuilder( String.format( "k %04d", i ) ).payload( "x" ).build() );
		r = s3.bucketListAll( "many", null );
		assertEquals( 200, r.responseCode );
		assertEquals( 1005, r.getFiles().size() );
		assertEquals( "k 1004", r.getFiles().get( 1004 ).getName() );
	}

	@Test
	public void retryTriesAgainThenThrows() throws Exception {
		s3.put( B, "retry.txt", "text/plain", file( "r" ) );
		S3RetryImpl retry = new S3RetryImpl( "identity", "wrong", host, 2, 300 );
		long start = System.currentTimeMillis();
		try {
			retry.getInfo( B, "retry.txt" );
			fail();
		} catch ( S3Exception e ) {
			assertTrue( e.getMessage().contains( "403" ) );
		}
		assertTrue( System.currentTimeMillis() - start >= 600 );
		assertNotNull( new S3RetryImpl( "identity", "credential", host, 2, 300 ).getInfo( B, "retry.txt" ) );

		// the first upload fails while the bucket is missing; the retry sends the stream from its start
		ByteArrayInputStream in = new ByteArrayInputStream( "again".getBytes() );
		new Thread( () -> {
			try {
				while ( in.available() > 0 )
					Thread.sleep( 5 );
				Thread.sleep( 300 );
			} catch ( InterruptedException e ) {
			}
			store.createContainerInLocation( null, "late" );
		}).start();
		assertTrue( new S3RetryImpl( "identity", "credential", host, 1, 1500 ).put( "late", "k", "text/plain", 5, in, "private", null, null ) );
		assertEquals( "again", new String( store.getBlob( "late", "k" ).getPayload().openStream().readAllBytes() ) );
	}
}
