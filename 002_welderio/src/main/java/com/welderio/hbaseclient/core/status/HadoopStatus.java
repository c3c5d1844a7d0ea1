package com.welderio.hbaseclient.core.status;

import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;

/**
 * Both the job cluster status and the datanode report are read once in the constructor; later
 * calls never query the cluster again.
 */
public class HadoopStatus {
	
	private Connection connection;
	
	private ClusterStatus clusterStatus;
	
	private DatanodeInfo[] datanodeInfo;
	
	public HadoopStatus(Connection connection)throws IOException{
		this.connection = connection;
		// The job client and DFS client both take their addresses from the connection
		// configuration.
		JobConf job = new JobConf(connection.getConfig(), HadoopStatus.class);
		JobClient jobClient = new JobClient(job);
		try {
			clusterStatus = jobClient.getClusterStatus();
		} finally {
			jobClient.close();
		}
		
		DFSClient dfsClient = new DFSClient(connection.getConfig());
		try {
			// ALL includes live and dead datanodes, so indexes below run over both.
			datanodeInfo = dfsClient.datanodeReport(HdfsConstants.DatanodeReportType.ALL);
		} finally {
			dfsClient.close();
		}
		
	}
	
	/**
	 * @info get how many of tracker on blacklist 
	 * @return
	 */
	public int getBlacklistedTrackers(){
		return clusterStatus.getBlacklistedTrackers();
	}
	
	/**
	 * @info return a collection of blacklist names
	 * @return
	 */
	public Collection<String> getBlacklistedTrackerNames(){
		return clusterStatus.getBlacklistedTrackerNames();
	}
	
	/**
	 * @info getting how many num of map tasks
	 * @return
	 */
	public int getMapTasks(){
		return clusterStatus.getMapTasks();
	}
	
	/**
	 * @info get max num of map tasks
	 * @return
	 */
	public int getMaxMapTasks(){
		return clusterStatus.getMaxMapTasks();
	}
	
	/**
	 * @info get max num of reduce tasks
	 * @return
	 */
	public int getMaxReduceTasks(){
		return clusterStatus.getMaxReduceTasks();
	}
	
	/**
	 * @info get num of reduce tasks
	 * @return
	 */
	public int getReduceTasks(){
		return clusterStatus.getReduceTasks();
	}
	
	/**
	 * @info get num of max memory		 JVM in bytes
	 * @return
	 */
	public long getMaxMemory(){
		return clusterStatus.getMaxMemory();
	}
	
	/**
	 * @info get num of using memory
	 * @return
	 */
	public long getUsedMemory(){
		return clusterStatus.getUsedMemory();
	}
	
	/**
	 * @info get num of Task Trackers 
	 * @return
	 */
	public int getTaskTrackers(){
		return clusterStatus.getTaskTrackers();
	}
	
	/**
	 * @info return a DatanodeInfo array with all datanode information
	 * @return
	 */
	public DatanodeInfo[] getDatanodeInfo(){
		// Returns the array held by this object, so changes made by a caller show in later index
		// getters.
		return datanodeInfo;
	}
	
	/**
	 * @info return datanode host name,index from 0 to ...
	 * @param index
	 * @return
	 */
	public String getHostName(int index){
		// index must be in 0 to getDatanodeInfo().length - 1, or ArrayIndexOutOfBoundsException is
		// thrown; the same holds for every indexed getter below.
		return datanodeInfo[index].getHostName();
	}
	
	/**
	 * @info get the detail info of the datanode
	 * @param index
	 * @return
	 */
	public String getDatanodeReport(int index){
		return datanodeInfo[index].getDatanodeReport();
	}
	
	/**
	 * @info how much dfs,used space of the datanode 
	 * @param index
	 * @return
	 */
	public long getDfsUsed(int index){
		return datanodeInfo[index].getDfsUsed();
	}
	
	/**
	 * @info how much space is taken by non dfs 
	 * @param index
	 * @return
	 */
	public long getNonDfsUsed(int index){
		return datanodeInfo[index].getNonDfsUsed();
	}
	
	/**
	 * @info the remaining space space of the datanode
	 * @param index
	 * @return
	 */
	public long getRemaining(int index){
		return datanodeInfo[index].getRemaining();
	}
	
	/**
	 * @info return true if the datanode is decommissioned
	 * @param index
	 * @return
	 */
	public boolean isDecommissioned(int index){
		return datanodeInfo[index].isDecommissioned();
	}
	
	/**
	 * @info get the datanode total capacity Stored in bytes
	 * @param index
	 * @return
	 */
	public long getCapacity(int index){
		return datanodeInfo[index].getCapacity();
	}
}
