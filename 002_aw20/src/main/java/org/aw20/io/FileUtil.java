package org.aw20.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {

	/**
	 * Writes obj to file with Java serialization; true when it was written.
	 */
	public static boolean saveClass( File file, Object obj ){
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream( new FileOutputStream( file ) );
			out.writeObject( obj );
			return true;
		} catch ( IOException e ) {
			return false;
		} finally {
			StreamUtil.closeStream( out );
		}
	}

	/**
	 * Reads back an object written by saveClass; null when the file can't be read.
	 */
	public static Object loadClass( File file ){
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream( new FileInputStream( file ) );
			return in.readObject();
		} catch ( IOException | ClassNotFoundException e ) {
			return null;
		} finally {
			StreamUtil.closeStream( in );
		}
	}
}
