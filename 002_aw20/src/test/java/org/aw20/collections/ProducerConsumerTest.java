package org.aw20.collections;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProducerConsumerTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static int pages( File dir ) {
		return dir.list( ( d, n ) -> n.endsWith( ".page" ) ).length;
	}

	@Test
	public void pagesOverflowAndGivesEveryItemBack() {
		File dir = tmp.getRoot();
		ProducerConsumer pc = new ProducerConsumer( dir, 3 );
		for ( int i = 0; i < 6; i++ )
			pc.onProduce( "i" + i );
		assertEquals( 1, pages( dir ) );
		assertEquals( 2, pc.getQueueSize() );

		// memory first, then the page
		assertEquals( "i4", pc.onConsume() );
		pc.unConsume( "back" );
		assertEquals( "back", pc.onConsume() );
		assertEquals( "i5", pc.onConsume() );
		for ( int i = 0; i < 4; i++ )
			assertEquals( "i" + i, pc.onConsume() );
		assertNull( pc.onConsume() );
		assertEquals( 0, pages( dir ) );
	}

	@Test
	public void unreadablePageIsSkipped() throws Exception {
		File dir = tmp.getRoot();
		ProducerConsumer pc = new ProducerConsumer( dir, 1 );
		for ( String item : new String[] { "a", "b", "c", "d" } )
			pc.onProduce( item );
		String[] names = dir.list();
		java.util.Arrays.sort( names );
		java.nio.file.Files.write( new File( dir, names[0] ).toPath(), "not a page".getBytes() );
		Object item = pc.onConsume();
		if ( item == null )
			item = pc.onConsume();
		assertEquals( "c", item );
		assertEquals( "d", pc.onConsume() );
	}

	@Test
	public void closePagesTheRestForTheNextQueue() {
		File dir = tmp.getRoot();
		ProducerConsumer pc = new ProducerConsumer( dir, 10 );
		pc.onProduce( "a" );
		pc.onProduce( "b" );
		pc.onClose();
		assertEquals( 1, pages( dir ) );

		ProducerConsumer next = new ProducerConsumer( dir, 10 );
		assertEquals( "a", next.onConsume() );
		assertEquals( "b", next.onConsume() );
		assertNull( next.onConsume() );

		pc.onProduce( "c" );
		pc.onClose();
		ProducerConsumer fresh = new ProducerConsumer( dir, 10, false );
		assertEquals( 0, pages( dir ) );
		assertNull( fresh.onConsume() );
	}
}
