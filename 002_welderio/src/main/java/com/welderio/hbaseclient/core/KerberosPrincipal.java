/*
 * Holds the Kerberos principal names of seven cluster services: HBase master and region server,
 * HDFS name node and data node, Hive metastore, and YARN resource and node managers. They can be
 * passed to the constructor, set one at a time, or loaded from a Hadoop Configuration by kinit.
 * kinit also switches that same configuration's HBase and Hadoop authentication to kerberos.
 * isAuthentication is a separate static test of the enable flag, and kinit does not consult it.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;

public class KerberosPrincipal implements KerberosSpec {

	/**
	 * Only the exact lowercase string true turns this on; see isAuthentication.
	 */
	public static final String ENABLE_KERBEROS = "cluster.kerberos.enabled";
	public static final String HBASE_MASTER_PRINCIPAL = "hbase.master.kerberos.principal";
	public static final String HBASE_RS_PRINCIPAL = "hbase.regionserver.kerberos.principal";
	public static final String DFS_NAMENODE_PRINCIPAL = "dfs.namenode.kerberos.principal";
	public static final String DFS_DATANODE_PRINCIPAL = "dfs.datanode.kerberos.principal";
	public static final String HIVE_META_PRINCIPAL = "hive.metastore.kerberos.principal";

	public static final String YARN_RESOURCE_PRINCIPAL = "yarn.resourcemanager.principal";
	public static final String YARN_NODE_PRINCIPAL = "yarn.nodemanager.principal";

	/**
	 * Principal of HMaster service
	 */
	protected String hbaseMasterPrincipal;

	/**
	 * Principal of HRegionServer service
	 */
	protected String hbaseRegionServerPrincipal;

	/**
	 * Principal of DFS NameNode service
	 */
	protected String dfsNameNodePrincipal;

	/**
	 * Principal of DFS DataNode service
	 */
	protected String dfsDataNodePrincipal;

	/**
	 * Principal of Hive MetaStore service
	 */
	protected String hiveMetaStorePrincipal;

	/**
	 * Principal of YARN Resource manager service
	 */
	protected String yarnResourceMgrPrincipal;

	/**
	 * Principal of YARN Node manager service
	 */
	protected String yarnNodeMgrPrincipal;

	/**
	 * Simple constructor
	 */
	public KerberosPrincipal() {
	}

	/**
	 * Customized Constructor
	 */
	public KerberosPrincipal(String hbaseMasterPrincipal,
			String hbaseRegionServerPrincipal, String dfsNameNodePrincipal,
			String dfsDataNodePrincipal, String hiveMetaStorePrincipal,
			String yarnResourceMgrPrincipal, String yarnNodeMgrPrincipal) {
		// No argument is checked, so any principal may be null.
		this.hbaseMasterPrincipal = hbaseMasterPrincipal;
		this.hbaseRegionServerPrincipal = hbaseRegionServerPrincipal;
		this.dfsNameNodePrincipal = dfsNameNodePrincipal;
		this.dfsDataNodePrincipal = dfsDataNodePrincipal;
		this.hiveMetaStorePrincipal = hiveMetaStorePrincipal;
		this.yarnResourceMgrPrincipal = yarnResourceMgrPrincipal;
		this.yarnNodeMgrPrincipal = yarnNodeMgrPrincipal;
	}

	/**
	 * Reads the service principals from the configuration and switches
	 * HBase and Hadoop authentication to Kerberos.
	 * 
	 * @param config
	 *            Configuration
	 */
	public void kinit(Configuration config) {
		// Configuration.get returns null for an unset key, so a missing principal leaves its field
		// null and overwrites any value set before.
		this.hbaseMasterPrincipal = config.get(HBASE_MASTER_PRINCIPAL);
		this.hbaseRegionServerPrincipal = config.get(HBASE_RS_PRINCIPAL);
		this.dfsNameNodePrincipal = config.get(DFS_NAMENODE_PRINCIPAL);
		this.dfsDataNodePrincipal = config.get(DFS_DATANODE_PRINCIPAL);
		this.hiveMetaStorePrincipal = config.get(HIVE_META_PRINCIPAL);
		this.yarnResourceMgrPrincipal = config.get(YARN_RESOURCE_PRINCIPAL);
		this.yarnNodeMgrPrincipal = config.get(YARN_NODE_PRINCIPAL);

		// These calls change the caller's Configuration object itself, and they run whether or not
		// any principal was found.
		config.set("hbase.security.authentication", "kerberos");
		config.set("hadoop.security.authentication", "kerberos");
	}

	public static boolean isAuthentication(Configuration config) {
		// Putting the literal first means an absent key yields false rather than an exception;
		// values such as TRUE or yes also yield false.
		return "true".equals(config.get(ENABLE_KERBEROS));
	}

	@Override
	public String getHbaseMasterPrincipal() {
		return hbaseMasterPrincipal;
	}

	@Override
	public String getHbaseRegionServerPrincipal() {
		return hbaseRegionServerPrincipal;
	}

	@Override
	public String getDfsNameNodePrincipal() {
		return dfsNameNodePrincipal;
	}

	@Override
	public String getDfsDataNodePrincipal() {
		return dfsDataNodePrincipal;
	}

	@Override
	public String getHiveMetaStorePrincipal() {
		return hiveMetaStorePrincipal;
	}

	@Override
	public void setHbaseMasterPrincipal(String hbaseMasterPrincipal) {
		this.hbaseMasterPrincipal = hbaseMasterPrincipal;
	}

	@Override
	public void setHbaseRegionServerPrincipal(String hbaseRegionServerPrincipal) {
		this.hbaseRegionServerPrincipal = hbaseRegionServerPrincipal;
	}

	@Override
	public void setDfsNameNodePrincipal(String dfsNameNodePrincipal) {
		this.dfsNameNodePrincipal = dfsNameNodePrincipal;
	}

	@Override
	public void setDfsDataNodePrincipal(String dfsDataNodePrincipal) {
		this.dfsDataNodePrincipal = dfsDataNodePrincipal;
	}

	@Override
	public void setHiveMetaStorePrincipal(String hiveMetaStorePrincipal) {
		this.hiveMetaStorePrincipal = hiveMetaStorePrincipal;
	}

	@Override
	public String getYarnResourceMgrPrincipal() {
		return yarnResourceMgrPrincipal;
	}

	@Override
	public void setYarnResourceMgrPrincipal(String yarnResourceMgrPrincipal) {
		this.yarnResourceMgrPrincipal = yarnResourceMgrPrincipal;
	}

	@Override
	public String getYarnNodeMgrPrincipal() {
		return yarnNodeMgrPrincipal;
	}

	@Override
	public void setYarnNodeMgrPrincipal(String yarnNodeMgrPrincipal) {
		this.yarnNodeMgrPrincipal = yarnNodeMgrPrincipal;
	}
}
