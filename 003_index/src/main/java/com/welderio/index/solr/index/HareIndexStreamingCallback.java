/*
 * Feeds documents streamed by a SolrJ query into a blocking queue for a consumer, ending each run
 * with a PoisonDoc marker. SolrJ calls streamDocListInfo with the total and start offset, then
 * streamSolrDocument per document. The callback counts from the start offset and adds the marker
 * when the count reaches range or numFound; reachAllData reports whether the final document was
 * reached.
 */
package com.welderio.index.solr.index;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

public class HareIndexStreamingCallback extends StreamingResponseCallback {

    private static final Log LOG = LogFactory.getLog(HareIndexStreamingCallback.class);

    private BlockingQueue<SolrDocument> queue;

    /**
     * Absolute position, counted from aStart rather than from zero.
     */
    private long currentPosition;

    private long numFound;

    private boolean reachAllData = false;

    private int range;

    public HareIndexStreamingCallback(BlockingQueue<SolrDocument> aQueue, int range) {
        super();
        this.range = range;
        this.queue = aQueue;
    }

    public boolean reachAllData() {
        return reachAllData;
    }

    @Override
    public void streamDocListInfo(long aNumFound, long aStart, Float aMaxScore) {
        currentPosition = aStart;
        numFound = aNumFound;
        LOG.debug(aStart + " streamDocListInfo " + numFound);
        // Add one ending... this is in case we get numFound=0, so no docs will
        // stream...
        if (numFound == 0) {
            // No documents will stream, so the marker is added here to release the consumer.
            queue.add(new PoisonDoc());
        }
    }

    @Override
    public void streamSolrDocument(SolrDocument aDoc) {
        currentPosition++;
        // add throws IllegalStateException rather than waiting if a bounded queue is full.
        queue.add(aDoc);
        // Have we hit the range or numFound doc adds? If so, terminate.
        if (currentPosition == range || currentPosition == numFound) {
            if (currentPosition == numFound) {
                reachAllData = true;
            }
            LOG.debug("Ending... adding doc " + currentPosition + " of " + numFound);
            queue.add(new PoisonDoc());
        }
    }

}
