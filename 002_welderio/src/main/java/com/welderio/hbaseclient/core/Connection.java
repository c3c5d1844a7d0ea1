/*
 * Holds the settings for reaching an HBase/Hadoop cluster and turns them into a Hadoop
 * Configuration. There are two ways to build one: the host/port constructor plus setters, followed
 * by create(), which assembles a fresh HBaseConfiguration from the fields; or the Configuration
 * constructor, which copies the caller's values into the fields and makes create() do nothing.
 * isConnected() probes the cluster with whatever getConfig() returns, so on the host/port path
 * create() must run first. save, delete and edit store the name, ZooKeeper, job tracker and name
 * node values through HostInfoXml, keyed by getName().
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class Connection extends AbstractConnection{
	private String name = null;
	private String zookeeperHost = null;
	private String zookeeperPort = null;
	private String solrZKHosts = null;
	/**
	 * Extra key/value pairs that create() copies into the configuration last, on the host/port
	 * path only.
	 */
	private Map<String,String> maps = null;
	
	//Normal Mode
	private String jobTrackerHostPort = null;
	private String nameNodeHostPort = null;
	
	//Yarn Mode for HBase Interface
	private String rmAddressHostPort = null;
	private String rmSchedulerAddressHostPort = null;
	private String rmResourceTrackerAddressHostPort = null;
	private String rmAdminAddressHostPort = null;
	private String mrJobhistoryAddress = null;
	
	private String rmMRFrameWorkName = null;
	private String yarnNodeManagerAuxServices = null;
	private String registerCoprocessorHdfsPath = null;
	
	private String yarnApplicationClasspath = null;
	
	/**
	 * Null after the host/port constructor until create() runs; on the other path it is the
	 * caller's own object.
	 */
	private Configuration config = null;
	
	/**
	 * Hadoop and HBase configuration keys shared by create(), the Configuration constructor and
	 * HDFSOperation.
	 */
	public static final String zookeeperHostString = "hbase.zookeeper.quorum";
	public static final String zookeeperPortString = "hbase.zookeeper.property.clientPort";
	public static final String jobTrackerHostPortString = "mapred.job.tracker";
	public static final String nameNodeHostPortString = "fs.defaultFS";
	public final static String SolrZKHosts = "solr.index.zookeeper.hosts";
	
	public static final String RMAddressHostPortString = "yarn.resourcemanager.address";
	public static final String RMSchedulerAddressHostPortString = "yarn.resourcemanager.scheduler.address";
	public static final String RMResourceTrackerAddressHostPortString = "yarn.resourcemanager.resource-tracker.address";
	public static final String RMAdminAddressHostPortString = "yarn.resourcemanager.admin.address";
	public static final String RMMRframeworkname = "mapreduce.framework.name";
	public static final String MRJobhistoryAddress = "mapreduce.jobhistory.address";
	
	public static final String YarnApplicationClasspath = "yarn.application.classpath";
	
	public static final String MapReduceClassPath = "mapreduce.application.classpath";
	public static final String YarnNodemanagerAuxServices = "yarn.nodemanager.aux-services";
	
	/**
	 * 0 after the host/port constructor and 1 after the Configuration constructor; create() reads
	 * it to decide whether to build a configuration.
	 */
	private int constructorOperator = 0;
	
	/**
	 * Leaves config null, so create() is needed before getConfig(), isConnected() or HDFSOperation
	 * can use it.
	 */
	public Connection(String zookeeperHost , String zookeeperPort){
		this.zookeeperHost = zookeeperHost;
		this.zookeeperPort = zookeeperPort;
	}
	
	public Connection(Configuration config){
		
		constructorOperator = 1;
		
		this.config = config;
			
		// Configuration.get returns null for unset keys, so any missing key leaves its field null.
		this.setZookeeperHost(this.config.get(zookeeperHostString));
		this.setZookeeperPort(this.config.get(zookeeperPortString));
		this.setJobTrackerHostPort(this.config.get(jobTrackerHostPortString));
		this.setNameNodeHostPort(this.config.get(nameNodeHostPortString));
		
		//hadoop yarn parameters
		this.setRmMRFrameWorkName(this.config.get(RMMRframeworkname));
		this.setYarnNodeManagerAuxServices(this.config.get(YarnNodemanagerAuxServices));
		this.setRmAddressHostPort(this.config.get(RMAddressHostPortString));
		this.setRmSchedulerAddressHostPort(this.config.get(RMSchedulerAddressHostPortString));
		this.setRmResourceTrackerAddressHostPort(this.config.get(RMResourceTrackerAddressHostPortString));
		this.setRmAdminAddressHostPort(this.config.get(RMAdminAddressHostPortString));
		this.setMrJobhistoryAddress(this.config.get(MRJobhistoryAddress));
		
		this.setSolrZKHosts(this.config.get(SolrZKHosts));
		
		// Authentication is set up once, here, from the caller's config; create() returns early on
		// this path and does not repeat it.
		super.initAuthentication(config);
		
	}
	
	public void create(){

		// The caller's configuration is kept as it is, so setter changes made after construction
		// never reach it.
		if (constructorOperator == 1){
			//configuration was supplied by the caller
			return ;
			
		}else{
		
			//only for constructor build parameters
			config = HBaseConfiguration.create();
	
			// With the HDFS FileSystem cache off, FileSystem.get returns a new instance each time,
			// so closing one (as HDFSOperation.uploadJar does) does not close instances held
			// elsewhere.
			config.setBoolean("fs.hdfs.impl.disable.cache", true);
			
			// The ZooKeeper host and port are written every time, while the addresses below are
			// written only when set.
			config.set(zookeeperHostString,this.getZookeeperHost());
			config.set(zookeeperPortString,this.getZookeeperPort());
			
			if (this.getNameNodeHostPort() != null){
				config.set(nameNodeHostPortString, this.getNameNodeHostPort());
			}
			
			if (this.getJobTrackerHostPort() != null){
				config.set(jobTrackerHostPortString, this.getJobTrackerHostPort());
			}
				
			//yarn settings are applied only when the name node and all resource manager addresses are set
			if (this.getNameNodeHostPort() != null && this.getRmAddressHostPort() != null && this.getRmAdminAddressHostPort() != null && 
					this.getRmResourceTrackerAddressHostPort() != null && this.getRmSchedulerAddressHostPort() != null){

				// The framework name defaults to "yarn" only when unset, but aux services is
				// always overwritten with "mapreduce_shuffle". For example, with the name node and
				// all four resource manager addresses set and no framework name, both keys come
				// out as these defaults.
				if (this.rmMRFrameWorkName == null)
					this.setRmMRFrameWorkName("yarn");

				this.setYarnNodeManagerAuxServices("mapreduce_shuffle");
				
				config.set(RMMRframeworkname, this.getRmMRFrameWorkName());
				config.set(YarnNodemanagerAuxServices, this.getYarnNodeManagerAuxServices());
				
				config.set(RMAddressHostPortString, this.getRmAddressHostPort());
				config.set(RMResourceTrackerAddressHostPortString, this.getRmResourceTrackerAddressHostPort());
				config.set(RMSchedulerAddressHostPortString, this.getRmSchedulerAddressHostPort());
				config.set(RMAdminAddressHostPortString, this.getRmAdminAddressHostPort());
				// The job history address is written only inside this block, so it is dropped when
				// any of the five addresses above is missing.
				if (this.getMrJobhistoryAddress() != null){
					config.set(MRJobhistoryAddress, this.getMrJobhistoryAddress());
				}
			}
			
			// The root classpath resource is optional; if it is absent the classpath step is
			// skipped.
			URL readProp = Connection.class.getResource("/build.property");
		
			if(readProp != null){
			
			Properties prop = new Properties();
		    try {
		    	// A resource that exists but cannot be read makes create() fail with a
		    	// RuntimeException carrying only the message.
		    	prop.load(readProp.openStream());
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		    
		    // Each of the two classpath properties is copied only if the file defines it.
		    if(prop.getProperty("clouderaYarnClassPath") != null){
		    	config.set(YarnApplicationClasspath, prop.getProperty("clouderaYarnClassPath"));
		    }
		    
		    if(prop.getProperty("clouderaMapReduceClassPath") != null){
		    	config.set(MapReduceClassPath, prop.getProperty("clouderaMapReduceClassPath"));
		    }
			}
			
			//hadoop authentication parameters
			super.buildAuthenticationConfig(config);
			
			// These entries go in after the authentication settings, so they override any earlier
			// value. For example, maps holding {"hbase.zookeeper.quorum": "x"} replaces
			// zookeeperHost in the result.
			if (maps != null && maps.size() > 0){
				Iterator<Map.Entry<String, String>> iter = maps.entrySet().iterator();
				
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();

					config.set(entry.getKey(),entry.getValue());
				}
			}
		}
	}
	
	/**
	 * Removes the entry named getName() and then saves it again; if save throws, the old entry is
	 * already gone.
	 */
	public void edit(HostInfoXml editXML) throws Exception{
		this.delete(editXML);
		this.save(editXML);
	}
	
	public void edit() throws Exception{
		this.delete();
		this.save();
	}
	
	public void save(HostInfoXml saveXML) throws Exception{
		
		// Both branches pass the same five values, null job tracker or name node values included.
		if (this.getJobTrackerHostPort() != null && 
				this.getNameNodeHostPort() != null){
			
			saveXML.saveXml(this.getName(), 
					this.getZookeeperHost(),
					this.getZookeeperPort(),
					this.getJobTrackerHostPort(),
					this.getNameNodeHostPort());
		}else{
				saveXML.saveXml(this.getName(), 
						this.getZookeeperHost(),
						this.getZookeeperPort(),
						this.getJobTrackerHostPort(),
						this.getNameNodeHostPort());
		}
	}
	
	/**
	 * Builds a new HostInfoXml on each call.
	 */
	public void save() throws Exception{
		HostInfoXml saveXML = new HostInfoXml();
		this.save(saveXML);
		
	}
	
	/**
	 * The entry is found only by name; host and port play no part in choosing it.
	 */
	public void delete(HostInfoXml deleteXML) throws Exception{
		deleteXML.deleteHostInfoFromXml(this.getName());
	}
	
	public void delete() throws Exception{
		HostInfoXml deleteXML = new HostInfoXml();
		this.delete(deleteXML);
	}
	
	public String getName() {
		return name;
	}
	public String getZookeeperHost() {
		return zookeeperHost;
	}
	public String getZookeeperPort() {
		return zookeeperPort;
	}
	public String getJobTrackerHostPort() {
		return jobTrackerHostPort;
	}
	public String getNameNodeHostPort() {
		return nameNodeHostPort;
	}
	/**
	 * Null on the host/port path until create() has run.
	 */
	public Configuration getConfig() {
		return config;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setZookeeperHost(String zookeeperHost) {
		this.zookeeperHost = zookeeperHost;
	}
	public void setZookeeperPort(String zookeeperPort) {
		this.zookeeperPort = zookeeperPort;
	}
	public void setJobTrackerHostPort(String jobTrackerHostPort) {
		this.jobTrackerHostPort = jobTrackerHostPort;
	}
	public void setNameNodeHostPort(String nameNodeHostPort) {
		this.nameNodeHostPort = nameNodeHostPort;
	}
	public void setConfig(Configuration config) {
		this.config = config;
	}
	
	public String getMrJobhistoryAddress() {
		return mrJobhistoryAddress;
	}

	public void setMrJobhistoryAddress(String mrJobhistoryAddress) {
		this.mrJobhistoryAddress = mrJobhistoryAddress;
	}

	public String getRmAddressHostPort() {
		return rmAddressHostPort;
	}

	public void setRmAddressHostPort(String rmAddressHostPort) {
		this.rmAddressHostPort = rmAddressHostPort;
	}

	public String getRmSchedulerAddressHostPort() {
		return rmSchedulerAddressHostPort;
	}

	public void setRmSchedulerAddressHostPort(String rmSchedulerAddressHostPort) {
		this.rmSchedulerAddressHostPort = rmSchedulerAddressHostPort;
	}

	public String getRmMRFrameWorkName() {
		return rmMRFrameWorkName;
	}

	public void setRmMRFrameWorkName(String rmMRFrameWorkName) {
		this.rmMRFrameWorkName = rmMRFrameWorkName;
	}

	public String getYarnNodeManagerAuxServices() {
		return yarnNodeManagerAuxServices;
	}

	public void setYarnNodeManagerAuxServices(String yarnNodeManagerAuxServices) {
		this.yarnNodeManagerAuxServices = yarnNodeManagerAuxServices;
	}

	public String getRmResourceTrackerAddressHostPort() {
		return rmResourceTrackerAddressHostPort;
	}

	public void setRmResourceTrackerAddressHostPort(
			String rmResourceTrackerAddressHostPort) {
		this.rmResourceTrackerAddressHostPort = rmResourceTrackerAddressHostPort;
	}

	public String getRmAdminAddressHostPort() {
		return rmAdminAddressHostPort;
	}
	
	public String getRegisterCoprocessorHdfsPath() {
		return registerCoprocessorHdfsPath;
	}

	public void setRegisterCoprocessorHdfsPath(String registerCoprocessorHdfsPath) {
		this.registerCoprocessorHdfsPath = registerCoprocessorHdfsPath;
	}

	public void setRmAdminAddressHostPort(String rmAdminAddressHostPort) {
		this.rmAdminAddressHostPort = rmAdminAddressHostPort;
	}

	public String getYarnApplicationClasspath() {
		return yarnApplicationClasspath;
	}

	public void setYarnApplicationClasspath(String yarnApplicationClasspath) {
		this.yarnApplicationClasspath = yarnApplicationClasspath;
	}

	public String getSolrZKHosts() {
		return solrZKHosts;
	}

	public void setSolrZKHosts(String solrZKHosts) {
		this.solrZKHosts = solrZKHosts;
	}
	
	public Map<String, String> getMaps() {
		return maps;
	}

	public void setMaps(Map<String, String> maps) {
		this.maps = maps;
	}

	/**
	 * Runs the probe on a daemon thread and waits at most 90 seconds, so a hung cluster cannot
	 * block the caller longer or keep the JVM alive. The result is false when config is null, when
	 * no region servers are reported, when the probe throws, or when the wait runs out.
	 */
	public boolean isConnected() throws Exception{
	
		class RunnableImpl implements Runnable{

			private Configuration config = null;
			private boolean flag = false;
			
			public RunnableImpl(Configuration config){
				this.config = config;
			}
			
			public void run()
			{
				try {
					
					// With no configuration the probe does nothing and flag stays false;
					// ConnectionTest relies on this before create().
					if(config != null){
						
						//fail fast: a single client retry, on a copy so the connection's config keeps its own
						config = new Configuration(config);
						config.set("hbase.client.retries.number","1");
						
						HBaseAdmin admin = new HBaseAdmin(config);
						
						try {
							ClusterStatus cs = admin.getClusterStatus();
							
							// Reachability alone is not enough: at least one live region server
							// must be reported.
							if (cs.getServersSize() >  0){
								flag = true;
							}
						} finally {
							// The admin is closed even when getClusterStatus throws.
							admin.close();
						}
					}
					
				} catch (Exception e) {
					// This ends only the worker thread; the caller is not told and just sees flag
					// still false.
					throw new RuntimeException(e);
				} 

			}
			
			public boolean getFlag(){
				return flag;
			}
			
		}
		
		RunnableImpl run = new RunnableImpl(this.getConfig());
		
		Thread thread =new Thread(run);
		thread.setDaemon(true);
		thread.start();
		
		//wait up to 90 seconds for the check
		thread.join(90000);
		
		// Read after join, so a probe that finished in time has already set the value.
		return run.getFlag();
        
	}
	
	/**
	 * Joins five values with commas and prints nulls as "null", for example
	 * "connection11,cluster-node.example,2181,null,null".
	 */
	public String toString() {
		return this.getName() + "," +
				this.getZookeeperHost() + "," +
				this.getZookeeperPort() + "," +
				this.getJobTrackerHostPort() + "," + 
				this.getNameNodeHostPort();
	}
}
