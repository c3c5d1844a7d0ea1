/*
 * Wraps a Solr ZkStateReader connected to a comma-separated ZooKeeper host list and keeps its
 * cluster-state watchers running. Every constructor builds the reader and calls
 * createClusterStateWatchersAndUpdate before returning, so getLiveNodes and getSolrZkClient read
 * from state that is already populated. close releases the reader.
 */
package com.welderio.index;

import com.google.common.base.Joiner;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.solr.common.cloud.ClusterState;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;

public class ZkAdapter implements Closeable{
	
	/**
	 * In milliseconds; the two constructors without timeout arguments pass these to the reader,
	 * and they are the starting values of the timeout fields.
	 */
	public static final int DEFAULT_ZK_CLIENT_TIMEOUT = 60000;
	public static final int DEFAULT_ZK_CONNECT_TIMEOUT = 60000;
	
	private ZkStateReader stateReader;
	private int solrZkClientTimeout = DEFAULT_ZK_CLIENT_TIMEOUT;
	private int solrZkConnectTimeout = DEFAULT_ZK_CONNECT_TIMEOUT;
	private List<String> zkHosts;
	
	/**
	 * The hosts reach the reader as one string joined by zkHosts(), e.g. ["a:2181","b:2181"]
	 * becomes "a:2181,b:2181"; the timeout fields keep their defaults.
	 */
	public ZkAdapter(List<String> zkHosts) throws Exception {  
		this.zkHosts = zkHosts;
		this.stateReader = new ZkStateReader(zkHosts(), 
				DEFAULT_ZK_CLIENT_TIMEOUT, DEFAULT_ZK_CONNECT_TIMEOUT);
		this.stateReader.createClusterStateWatchersAndUpdate();		
	}
	
	public ZkAdapter(String zkHostsStr) throws Exception {  
		// Splitting on commas keeps zkHosts() in step with the input: "host1:9983" gives a
		// one-element list that joins back to the same string.
		this.zkHosts = Arrays.asList(zkHostsStr.split(","));
		this.stateReader = new ZkStateReader(zkHostsStr, 
				DEFAULT_ZK_CLIENT_TIMEOUT, DEFAULT_ZK_CONNECT_TIMEOUT);
		this.stateReader.createClusterStateWatchersAndUpdate();		
	}
	
	public ZkAdapter(List<String> zkHosts, int solrZkClientTimeout, int solrZkConnectTimeout) throws Exception {  
		this.zkHosts = zkHosts;
		this.stateReader = new ZkStateReader(zkHosts(), solrZkClientTimeout, solrZkConnectTimeout);
		try {
			this.stateReader.createClusterStateWatchersAndUpdate();
		} catch (Exception e) {
			// nothing holds this adapter yet, so its reader is closed here
			this.stateReader.close();
			throw e;
		}
		// The timeout fields are assigned only after the watchers start, so the getters report the
		// values the reader was built with.
		this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
	}
	
	public ZkAdapter(String zkHostsStr, int solrZkClientTimeout, int solrZkConnectTimeout) throws Exception {  
		this.zkHosts = Arrays.asList(zkHostsStr.split(","));
		this.stateReader = new ZkStateReader(zkHosts(), solrZkClientTimeout, solrZkConnectTimeout);
		this.stateReader.createClusterStateWatchersAndUpdate();				
		this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
	}
	
	public SolrZkClient getSolrZkClient() {
		return this.stateReader.getZkClient();		
	}
	
	public String zkHosts() {
		return Joiner.on(",").join(this.zkHosts);	
	}
	
	public Set<String> getLiveNodes() throws Exception { 
		ClusterState clusterState = this.stateReader.getClusterState();

        Set<String> liveNodes = clusterState.getLiveNodes();        
        // An empty live-node set is raised as an exception rather than returned, so callers never
        // receive zero URLs.
        if(liveNodes.size()==0) {
          throw new Exception("There are not any live nodes in your Solr zookeeper.");
        }        
        // Turn each live node name into its base URL
        Set<String> liveNodeUrl = new HashSet<String>(liveNodes.size());
        for(String nodeName : liveNodes) {
          liveNodeUrl.add(this.stateReader.getBaseUrlForNodeName(nodeName));
        }
		return liveNodeUrl;
	}
	
	public int getSolrZkClientTimeout() {
		return solrZkClientTimeout;
	}
	
	public int getSolrZkConnectTimeout() {
		return solrZkConnectTimeout;
	}
	
	@Override
	public void close() throws IOException {
		if(this.stateReader != null)
			this.stateReader.close();
	}
}
