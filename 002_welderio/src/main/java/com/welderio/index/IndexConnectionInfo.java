/*
 * Describes how to reach Solr in one of two modes: a cloud mode built from ZooKeeper hosts, live
 * node URLs and two timeouts, or a single-node mode built from an IP and a port. The mode is
 * decided by whether liveNodeUrls is null, and solrHome and getShardSize both branch on that.
 */
package com.welderio.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IndexConnectionInfo {
	
	private final String SOLR_URL = "/solr";

	private String ip;
	private String port;

	private List<String> liveNodeUrls;

	private String zkHostsStr;
	private int solrZkClientTimeout;
	private int solrZkConnectTimeout;
	
	public IndexConnectionInfo(String zkHostsStr,Set<String> liveNodeUrls,int solrZkClientTimeout,int solrZkConnectTimeout){
		this.zkHostsStr =  zkHostsStr;
		// The set is copied into a list so that solrHome can pick a node by random index.
		this.liveNodeUrls = new ArrayList<String>(liveNodeUrls);
		this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
	}
	
	public IndexConnectionInfo(String ip, String port){
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * In cloud mode Math.random()*size lies in [0, size), so the cast yields an index from 0 to
	 * size-1, and an empty list makes get throw. In single mode the URL is ip, port and the /solr
	 * suffix.
	 */
	public String solrHome(){
		if(liveNodeUrls != null)
			return liveNodeUrls.get(((int)(Math.random()*liveNodeUrls.size())));
		else
			return "http://"+ip+":"+port+SOLR_URL;
	}
	
	//solr shard size
	public int getShardSize(){
		if(liveNodeUrls != null)
			return liveNodeUrls.size();
		else
			return 1;
	}
	
	public List<String> getLiveNodeUrls() {
		return liveNodeUrls;
	}

	public String getZkHostsStr() {
		return zkHostsStr;
	}

	public void setZkHostsStr(String zkHostsStr) {
		this.zkHostsStr = zkHostsStr;
	}

	public int getSolrZkClientTimeout() {
		return solrZkClientTimeout;
	}

	public void setSolrZkClientTimeout(int solrZkClientTimeout) {
		this.solrZkClientTimeout = solrZkClientTimeout;
	}

	public int getSolrZkConnectTimeout() {
		return solrZkConnectTimeout;
	}

	public void setSolrZkConnectTimeout(int solrZkConnectTimeout) {
		this.solrZkConnectTimeout = solrZkConnectTimeout;
	}
	
}
