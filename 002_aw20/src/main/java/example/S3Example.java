package example;

import java.io.File;

import org.aw20.amazon.S3AwImpl;
import org.aw20.amazon.S3File;
import org.aw20.amazon.S3Result;

/**
 * Puts a file into a bucket, lists the bucket, gets the file back and deletes it.
 *
 * Usage: S3Example endpoint identity credential bucket file
 */
public class S3Example {

	public static void main( String[] args ) throws Exception {
		if ( args.length != 5 ) {
			System.out.println( "Usage: S3Example endpoint identity credential bucket file" );
			return;
		}
		S3AwImpl s3 = new S3AwImpl( args[1], args[2], args[0] );
		String bucket = args[3];
		File file = new File( args[4] );

		s3.put( bucket, file.getName(), "application/octet-stream", file );
		System.out.println( "put " + file.getName() + " (" + file.length() + " bytes)" );

		S3Result list = s3.bucketList( bucket, null, "/", null, 1000 );
		for ( S3File f : list.getFiles() )
			System.out.println( "listed " + f.getName() + " " + f.getSize() + " bytes, modified " + f.getDate() );

		S3Result got = s3.get( bucket, file.getName(), null );
		System.out.println( "got " + file.getName() + " back: " + got.fileContents.size() + " bytes" );

		s3.delete( bucket, file.getName() );
		System.out.println( "deleted " + file.getName() );
	}
}
