package com.welderio.index.solr.index;

import org.apache.solr.common.SolrDocument;

/** 
 * Marker document put on the queue to signal that no more 
 * SolrDocuments will come.
 * 
 */
public class PoisonDoc extends SolrDocument {
}
