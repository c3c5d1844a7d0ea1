/*
 * Holds where index requests are sent: either one host and port, or a list of SolrCloud live node
 * URLs together with the ZooKeeper host string and timeouts. Whether liveNodeUrls is null decides
 * which of the two modes solrHome and getShardSize use.
 */
package com.welderio.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IndexConnectionInfo {
	private final String SOLR_URL = "/solr";
	private String ip,port;
	private List<String> liveNodeUrls;
	private String zkHostsStr;
	private int solrZkClientTimeout,solrZkConnectTimeout;	
	
	public IndexConnectionInfo(String zkHostsStr, Set<String> liveNodeUrls, int solrZkClientTimeout, int solrZkConnectTimeout) {
		super();
		this.zkHostsStr = zkHostsStr;
		// Copies the set into a list so solrHome can pick an entry by index.
		this.liveNodeUrls = new ArrayList<String>(liveNodeUrls);
		this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
	}
	
	public IndexConnectionInfo(String ip, String port){
		this.ip = ip;
		this.port = port;
	}
	
	public String solrHome(){
		if(liveNodeUrls!=null){
			// Picks a node at random: Math.random() is in [0,1), so with 3 nodes 0.7*3 = 2.1 casts
			// to index 2, and the index stays within 0..2.
			return liveNodeUrls.get((int) (Math.random()*liveNodeUrls.size()));
		}else{
			return "http://"+ip+":"+port+SOLR_URL;
		}
	}
	
	public int getShardSize(){
		if(liveNodeUrls!=null){
			return liveNodeUrls.size();
		}else{
			return 1;
		}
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
