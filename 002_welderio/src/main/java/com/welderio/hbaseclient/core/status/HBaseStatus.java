package com.welderio.hbaseclient.core.status;

import com.welderio.hbaseclient.core.Connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HBaseAdmin;

/**
 * Takes one cluster snapshot when built; the getters all read that snapshot and do not refresh it.
 */
public class HBaseStatus {

	private Connection connection;
	
	private ClusterStatus clusterStatus;
	
	public HBaseStatus(Connection connection)throws Exception{
		this.connection =  connection;
		// Building this fetches the cluster status over the admin connection, so construction
		// fails if the cluster cannot be reached.
		HBaseAdmin hbaseAdmin = new HBaseAdmin(this.connection.getConfig());
		try {
			this.clusterStatus = hbaseAdmin.getClusterStatus();
		} finally {
			hbaseAdmin.close();
		}
	}
	
	/**
	 * @info return the host of HMaster
	 * @return
	 */
	public String getMasterHost(){
		return clusterStatus.getMaster().getHostAndPort();
	}
	
	/**
	 * @info return how many dead servers
	 * @return
	 */
	public int getDeadServers(){
		return clusterStatus.getDeadServers();
	}
	
	/**
	 * @info return the name of dead servers
	 * @return
	 */
	public List<String> getDeadServerNames(){
		// Only host names are kept, so two dead servers on one host appear twice.
		List<String> deadList = new ArrayList<String>();
		Collection<ServerName> deadCollections = clusterStatus.getDeadServerNames();
		
		Iterator<ServerName> it = deadCollections.iterator();
		while(it.hasNext()){
			ServerName serverName = it.next();
			deadList.add(serverName.getHostname());
		}
		
		return deadList;
	}
	
	/**
	 * @return the hbase version
	 */
	public String getHBaseVersion(){
		return clusterStatus.getHBaseVersion();
	}
	
	/**
	 * @return how many regions
	 */
	public int getRegionsCount(){
		return clusterStatus.getRegionsCount();
	}
	
	/**
	 * @return how many server
	 */
	public int getRegionServerSize(){
		return clusterStatus.getServersSize();
	}
	
	/**
	 * @return cluster average load
	 */
	public double getAverageLoad(){
		return clusterStatus.getAverageLoad();
	}
	
	/**
	 * @return the name of regionServers
	 */
	public List<String> getRegionServerName(){
		// Port and start code are dropped; servers sharing a host give repeated names.
		List<String> regionServerList = new ArrayList<String>();
		Collection<ServerName> regionServerCollection =  clusterStatus.getServers();
		
		Iterator<ServerName> it = regionServerCollection.iterator();
		while(it.hasNext()){
			ServerName regionServerName = it.next();
			regionServerList.add(regionServerName.getHostname());
		}
		
		return regionServerList;	
	}
}
