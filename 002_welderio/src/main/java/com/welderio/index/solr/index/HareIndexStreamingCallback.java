/*
 * A SolrJ streaming callback that puts each streamed document onto a shared blocking queue and
 * adds a PoisonDoc marker when the request's portion ends, so a consumer draining the queue knows
 * when to stop. reachAllData reports whether the last document reached the total hit count.
 */
package com.welderio.index.solr.index;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

public class HareIndexStreamingCallback extends StreamingResponseCallback {

	private static final Log LOG = LogFactory.getLog(HareIndexStreamingCallback.class);
	private BlockingQueue<SolrDocument> queue = null;
	/**
	 * Starts at the request's start offset and goes up by one per document, so it is an absolute
	 * position.
	 */
	private long currentPosition;
	private long numFound;
	private boolean reachAllData = false;
	private int range;

	public HareIndexStreamingCallback(BlockingQueue<SolrDocument> aQueue, int range) {
		this.range = range;
		queue = aQueue;
	}

	public boolean reachAllData() {
		return this.reachAllData;
	}
	


	@Override
	public void streamDocListInfo(long aNumFound, long aStart, Float aMaxScore) {
		currentPosition = aStart;
		numFound = aNumFound;
		LOG.debug(aStart + " streamDocListInfo " + numFound);

		if (numFound == 0) {
			// With no hits, no document callbacks follow, so the marker is added here.
			queue.add(new PoisonDoc());
		}
	}

	@Override
	public void streamSolrDocument(SolrDocument aDoc) {
		currentPosition = currentPosition + 1;
		queue.add(aDoc);

		// With start 0, range 100 and numFound 250, the marker follows the 100th document and
		// reachAllData stays false; with start 200, the marker follows position 250 and
		// reachAllData becomes true.
		if (currentPosition == range || currentPosition == numFound) {
			if(currentPosition == numFound) {
				reachAllData = true;
			}

			LOG.debug("Ending... adding doc " + currentPosition + " of "+ numFound);
			queue.add(new PoisonDoc());	
		}
	}
}
