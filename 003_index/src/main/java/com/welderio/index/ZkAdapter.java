/*
 * Connects to ZooKeeper through a Solr ZkStateReader and reads SolrCloud cluster state from it.
 * Every constructor builds the reader and loads cluster state at once, so getLiveNodes can be
 * called right after construction. The caller must call close after use to release the reader.
 * Host lists are kept as a list and joined with commas again for the reader and for callers.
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
	public static final int DEFAULT_ZK_CLIENT_TIMEOUT=60000;
	public static final int DEFAULT_ZK_CONNECT_TIMEOUT=60000;
	private List<String> zkHosts;
	/**
	 * These stay at the defaults unless a constructor taking explicit timeouts sets them, so the
	 * getters report the values the reader was built with.
	 */
	private int solrZkClientTimeout = DEFAULT_ZK_CLIENT_TIMEOUT;
	private int solrZkConnectTimeout = DEFAULT_ZK_CONNECT_TIMEOUT;
	private ZkStateReader stateReader;
    
	public ZkAdapter(List<String> zkHosts) throws Exception
    {
        this.zkHosts = zkHosts;
        stateReader = new ZkStateReader(zkHosts(),DEFAULT_ZK_CLIENT_TIMEOUT,DEFAULT_ZK_CONNECT_TIMEOUT);
		// Loads cluster state now so getLiveNodes has data right after construction; on failure
		// nothing holds this adapter, so its reader is closed here.
		try {
			stateReader.createClusterStateWatchersAndUpdate();
		} catch (Exception e) {
			stateReader.close();
			throw e;
		}
    }

    public ZkAdapter(String zkHostsStr) throws Exception
    {
        // Splits on commas without trimming, so "a:2181,b:2181" yields two hosts, while "a:2181,
        // b:2181" keeps the leading space on the second.
        zkHosts = Arrays.asList(zkHostsStr.split(","));
        stateReader = new ZkStateReader(zkHostsStr,DEFAULT_ZK_CLIENT_TIMEOUT,DEFAULT_ZK_CONNECT_TIMEOUT);
        stateReader.createClusterStateWatchersAndUpdate();
    }
    
    public ZkAdapter(List<String> zkHosts,int solrZkClientTimeout,int solrZkConnectTimeout) throws Exception
    {
        this.zkHosts = zkHosts;
        stateReader = new ZkStateReader(zkHosts(),solrZkClientTimeout,solrZkConnectTimeout);
		stateReader.createClusterStateWatchersAndUpdate(); 
		this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
    }

    public ZkAdapter(String zkHostsStr,int solrZkClientTimeout,int solrZkConnectTimeout) throws Exception
    {
        zkHosts = Arrays.asList(zkHostsStr.split(","));
        stateReader = new ZkStateReader(zkHosts(),solrZkClientTimeout,solrZkConnectTimeout);
        stateReader.createClusterStateWatchersAndUpdate();
        this.solrZkClientTimeout = solrZkClientTimeout;
		this.solrZkConnectTimeout = solrZkConnectTimeout;
    }
    
    public SolrZkClient getSolrZkClient(){
    	return stateReader.getZkClient();
    }
    public String zkHosts()
    {
        // Joins ["a:2181","b:2181"] into "a:2181,b:2181", the form passed to the ZkStateReader
        // constructor.
        return Joiner.on(",").join(zkHosts);
    }
    
    public Set<String> getLiveNodes() throws Exception
    {
        ClusterState clusterState = stateReader.getClusterState();
        Set<String> liveNodes = clusterState.getLiveNodes();
        // An empty cluster is reported as an exception rather than an empty set, so callers such
        // as IndexConnectionFactory never receive a result with no nodes.
        if(liveNodes.size()==0){
        	throw new Exception("There are not any live nodes in your Solr zookeeper.");
        }
        
        // The reader turns each node name into a base URL, and the set drops any duplicate URLs.
        Set<String> liveNodeUrl = new HashSet<String>(liveNodes.size());
        for(String nodeName:liveNodes){
        	liveNodeUrl.add(stateReader.getBaseUrlForNodeName(nodeName));
        }

        return liveNodeUrl;
    }
    public int getSolrZkClientTimeout()
    {
        return solrZkClientTimeout;
    }

    public int getSolrZkConnectTimeout()
    {
        return solrZkConnectTimeout;
    }

	@Override
	public void close()
		throws IOException
    {
		if(null!=stateReader){
			stateReader.close();
		}
    }
}
