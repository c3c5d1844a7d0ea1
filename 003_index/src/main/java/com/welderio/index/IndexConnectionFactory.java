/*
 * Builds IndexConnectionInfo values for either one fixed Solr host or a SolrCloud cluster reached
 * through ZooKeeper. Each cloud overload opens a ZkAdapter, which loads cluster state as it is
 * constructed. It copies the adapter's joined host string, live node base URLs and timeouts into a
 * new IndexConnectionInfo and then closes the adapter. The result is therefore a snapshot that
 * holds no ZooKeeper connection.
 */
package com.welderio.index;

import java.util.List;

public class IndexConnectionFactory {
	
	public static IndexConnectionInfo createSingleSolrConnection(String ip, String port){
		return new IndexConnectionInfo(ip, port);
	}
	/**
	 * Without explicit timeouts the adapter keeps its 60000 ms defaults, and those are the values
	 * recorded.
	 */
	public static IndexConnectionInfo createCloudSolrConnection(List<String> zkHosts) throws Exception{
		ZkAdapter zkAdapter = new ZkAdapter(zkHosts);
		// getLiveNodes throws when the cluster reports no live nodes, so a returned result has at
		// least one URL.
		IndexConnectionInfo indexConnectionInfo = new IndexConnectionInfo(zkAdapter.zkHosts(), zkAdapter.getLiveNodes(), zkAdapter.getSolrZkClientTimeout(), zkAdapter.getSolrZkConnectTimeout());
		zkAdapter.close();
		return indexConnectionInfo;
	}
	public static IndexConnectionInfo createCloudSolrConnection(String zkHostStr) throws Exception{
		ZkAdapter zkAdapter = new ZkAdapter(zkHostStr);
		IndexConnectionInfo indexConnectionInfo = new IndexConnectionInfo(zkAdapter.zkHosts(), zkAdapter.getLiveNodes(), zkAdapter.getSolrZkClientTimeout(), zkAdapter.getSolrZkConnectTimeout());
		zkAdapter.close();
		return indexConnectionInfo;
	}
	public static IndexConnectionInfo createCloudSolrConnection(List<String> zkHosts,int solrZkClientTimeout,int solrZkConnectTimeout) throws Exception{
		ZkAdapter zkAdapter = new ZkAdapter(zkHosts,solrZkClientTimeout,solrZkConnectTimeout);
		IndexConnectionInfo indexConnectionInfo = new IndexConnectionInfo(zkAdapter.zkHosts(), zkAdapter.getLiveNodes(), zkAdapter.getSolrZkClientTimeout(), zkAdapter.getSolrZkConnectTimeout());
		zkAdapter.close();
		return indexConnectionInfo;
	}
	public static IndexConnectionInfo createCloudSolrConnection(String zkHostStr,int solrZkClientTimeout,int solrZkConnectTimeout) throws Exception{
		ZkAdapter zkAdapter = new ZkAdapter(zkHostStr,solrZkClientTimeout,solrZkConnectTimeout);
		IndexConnectionInfo indexConnectionInfo = new IndexConnectionInfo(zkAdapter.zkHosts(), zkAdapter.getLiveNodes(), zkAdapter.getSolrZkClientTimeout(), zkAdapter.getSolrZkConnectTimeout());
		zkAdapter.close();
		return indexConnectionInfo;
	}
	
}
