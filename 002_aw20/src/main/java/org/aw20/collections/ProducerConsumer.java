package org.aw20.collections;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aw20.io.FileUtil;

/**
 * Queue that keeps up to capacity items in memory and writes any overflow to ".page" files under
 * the page directory. These files are read back once memory runs dry.
 */
public class ProducerConsumer {

    /**
     * Counter used as the next page file name; it is incremented for each file written.
     */
    private long filename = System.currentTimeMillis();

    private final File rootDir;

    private List<Object> queue;
    private final List<File> pagedFiles;
    private final int maxItems;

    private int statsProduced = 0;
    private int statsConsumed = 0;
    private int statsFileWritten = 0;
    private int statsFileRead = 0;

    public ProducerConsumer( File pageDirectory, int capacity ) {
        this( pageDirectory, capacity, true );
    }

    public ProducerConsumer( File pageDirectory, int capacity, boolean bReadPreviousFiles ) {
        rootDir = pageDirectory;
        if (!rootDir.exists()) rootDir.mkdirs();
        maxItems = capacity;

        queue = new ArrayList<>( maxItems );
        pagedFiles = new ArrayList<>();

        // Initialise with previous page files if any
        String[] files = rootDir.list();
        if (files!=null) {
            for (int x=0; x<files.length; x++) {
                if (files[x].endsWith( ".page" )) {
                    // Keeping old page files lets their items be consumed again. File.list gives
                    // no set order, so they may be read in any order. Without this flag they are
                    // deleted.
                    if (bReadPreviousFiles) {
                        pagedFiles.add( new File( rootDir, files[x] ));
                    } else {
                        new File( rootDir, files[x] ).delete();
                    }
                }
            }
        }
    }

    /**
     * Called from the producer with objects we want to consume later if we cannot immediately handle them
     * @param obj
     */
    public void onProduce( Object obj ) {
        synchronized (this) {
            statsProduced++;
            queue.add( obj );
            // Paging starts only once size exceeds maxItems, so each overflow page holds maxItems
            // + 1 items (101 for a capacity of 100).
            if (queue.size()>maxItems) {
                pageQueueToDisk();
            }
        }
    }

    /**
     * Writes the in-memory queue to a new page file and starts a fresh queue
     */
    private void pageQueueToDisk() {
        List<Object> queueToPage = queue;
        // The queue is swapped out before saving, so later produces go to a fresh list while the
        // old one is written.
        queue = new ArrayList<>( maxItems );
        File pageFile = new File( rootDir, (filename++)+".page" );
        pagedFiles.add( pageFile );
        FileUtil.saveClass( pageFile, queueToPage );
        queueToPage.clear();
        statsFileWritten++;
    }


    /**
     * Called from the producer when its finished producing to make sure we dont forget anything
     */
    public synchronized void onClose() {
        if (queue.size()>0) {
            // Push the remaining data to disk
            pageQueueToDisk();
        }
    }

    /**
     * Called from the consumer when it wants data
     * @return
     */
    public Object onConsume() {
        synchronized (this) {
            // Memory is served before page files, even though paged items were produced earlier
            // than the ones now in memory.
            if (queue.size()>0) {
                Object obj = queue.remove( 0 );
                if (obj!=null) {
                    statsConsumed++;
                    return obj;
                }
            }
            // Each page file is read only once memory is empty or its head is null. It is appended
            // after anything left in memory.
            if (pagedFiles.size()>0) {
                readDiskToQueue();
                if (queue.size()>0) {
                    Object obj = queue.remove( 0 );
                    if (obj!=null) {
                        statsConsumed++;
                        return obj;
                    }
                }
            }
            // Null here means nothing was left in memory or on disk.
            return null;
        }
    }

    public void unConsume( Object _obj ) {
        synchronized (this) {
            queue.add( 0, _obj );
            // Puts the item back at the head, so the next onConsume returns it, and reverses its
            // count.
            statsConsumed--;
        }
    }

    /**
     * Loads the oldest page file back into the in-memory queue and deletes it
     */
    private void readDiskToQueue() {
        if (pagedFiles.size()==0) return;
        File pageFile = pagedFiles.get( 0 );
        List list = (List) FileUtil.loadClass( pageFile );
        statsFileRead++;
        if (list!=null) {
            queue.addAll( list );
        }
        pagedFiles.remove( 0 );
        pageFile.delete();
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getApproxQueueSize() {
        // This estimate counts maxItems per page file. Overflow pages hold one more than that, and
        // pages written by onClose may hold fewer.
        return queue.size()+(pagedFiles.size()*maxItems);
    }

    @Override
    public String toString() {
        return "[Queue="+queue.size()+"; produced="+statsProduced+"; consumed="+statsConsumed+"; filesWritten="+statsFileWritten+"; filesRead="+statsFileRead+"; filesWaiting="+pagedFiles.size()+"]";
    }

    public int getStatsProduced() {
        return statsProduced;
    }

    public int getStatsConsumed() {
        return statsConsumed;
    }

    public int getStatsFileWritten() {
        return statsFileWritten;
    }

    public int getStatsFileRead() {
        return statsFileRead;
    }
}
