package com.welderio.hbaseclient.core;

/**
 * Interface of Kerberos's principal attributes
 */
public interface KerberosSpec {

	/**
	 * Get HMaster Principal
	 * 
	 * @return String HMaster's Principal string
	 */
	public String getHbaseMasterPrincipal();

	/**
	 * Get HRegionServer Principal
	 * 
	 * @return String HRegionServer's Principal string
	 */
	public String getHbaseRegionServerPrincipal();

	/**
	 * Get HDFS NameNode
	 * 
	 * @return String NameNode's Principal string
	 */
	public String getDfsNameNodePrincipal();

	/**
	 * Get HDFS DataNode Principal
	 * 
	 * @return String DataNode's Principal string
	 */
	public String getDfsDataNodePrincipal();

	/**
	 * Get Hive Meta Store Principal
	 * 
	 * @return String Meta Store's Principal string
	 */
	public String getHiveMetaStorePrincipal();

	/**
	 * Set HMaster Principal
	 * 
	 * @param hbaseMasterPrincipal 
	 *            String Master's Principal string
	 */
	public void setHbaseMasterPrincipal(String hbaseMasterPrincipal);

	/**
	 * Set HRegion Server Principal
	 * 
	 * @param hbaseRegionServerPrincipal 
	 *           String Regionserver's Principal string
	 */
	public void setHbaseRegionServerPrincipal(String hbaseRegionServerPrincipal);

	/**
	 * Set HDFS NameNode Principal
	 * 
	 * @param dfsNameNodePrincipal 
	 *            String Namenode's Principal string
	 */
	public void setDfsNameNodePrincipal(String dfsNameNodePrincipal);

	/**
	 * Set HDFS DataNode Principal
	 * 
	 * @param dfsDataNodePrincipal 
	 *            String DataNode's Principal string
	 */
	public void setDfsDataNodePrincipal(String dfsDataNodePrincipal);

	/**
	 * Set Hive Meta Store Principal
	 * 
	 * @param hiveMetaStorePrincipal 
	 *            String Meta Store's Principal string
	 */
	public void setHiveMetaStorePrincipal(String hiveMetaStorePrincipal);

	/**
	 * Get YARN Resource Manager Principal
	 * 
	 * @return String Resource manager's Principal string
	 */
	public String getYarnResourceMgrPrincipal();

	/**
	 * Set YARN Resource Manager Principal
	 * 
	 * @param yarnResourceMgrPrincipal 
	 *            String Resource manager's Principal string
	 */
	public void setYarnResourceMgrPrincipal(String yarnResourceMgrPrincipal);

	/**
	 * Get YARN Node Manager Principal
	 * 
	 * @return String Node manager's Principal string
	 */
	public String getYarnNodeMgrPrincipal();

	/**
	 * Set YARN Node Manager Principal
	 * 
	 * @param yarnNodeMgrPrincipal 
	 *            String Node manager's Principal string
	 */
	public void setYarnNodeMgrPrincipal(String yarnNodeMgrPrincipal);
}
