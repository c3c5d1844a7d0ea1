package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public abstract class AbstractConnection {
	
	protected KerberosSpec kerberosPrincipal;
	
	/**
	 * Logs in only when the config asks for authentication; otherwise the principal is cleared to
	 * null, which turns Kerberos off.
	 */
	public void initAuthentication(Configuration config) {
		KerberosPrincipal k = null;
		if (KerberosPrincipal.isAuthentication(config)) {
			KerberosPrincipal kerberosPrincipal = new KerberosPrincipal();
			kerberosPrincipal.kinit(config);
			k = kerberosPrincipal;
		}
		
		// Set even when null, so calling this again without authentication drops an earlier
		// principal.
		this.setKerberosPrincipal(k);
		
		// Applies the config to UserGroupInformation, which affects the whole process, not just
		// this connection.
		UserGroupInformation.setConfiguration(config);
	}
	
	/**
	 * Must run after initAuthentication, since the Kerberos branch reads principal names from the
	 * object it stores.
	 */
	public void buildAuthenticationConfig(Configuration config) {
		// Kerberos support
		if (isKerberosEnabled()) {
			config.set("cluster.kerberos.enabled", "true");
			// Each service principal is copied from the spec into the standard Hadoop, HBase, Hive
			// and YARN keys.
			config.set("hbase.master.kerberos.principal", kerberosPrincipal.getHbaseMasterPrincipal());
			config.set("hbase.regionserver.kerberos.principal", kerberosPrincipal.getHbaseRegionServerPrincipal());
			config.set("dfs.namenode.kerberos.principal", kerberosPrincipal.getDfsNameNodePrincipal());
			config.set("dfs.datanode.kerberos.principal", kerberosPrincipal.getDfsDataNodePrincipal());
			config.set("hive.metastore.kerberos.principal", kerberosPrincipal.getHiveMetaStorePrincipal());
			config.set("yarn.resourcemanager.principal", kerberosPrincipal.getYarnResourceMgrPrincipal());
			config.set("yarn.nodemanager.principal", kerberosPrincipal.getYarnNodeMgrPrincipal());
			config.set("hbase.security.authentication", "kerberos");
			config.set("hadoop.security.authentication", "kerberos");
		} else {
			config.set("cluster.kerberos.enabled", "false");
		}
		
		UserGroupInformation.setConfiguration(config);
	}
	
	/**
	 * Kerberos counts as on exactly when a principal object is stored.
	 */
	public boolean isKerberosEnabled() {
		if (kerberosPrincipal != null) {
			return true;
		} 
		
		return false;
	}

	public KerberosSpec getKerberosPrincipal() {
		return kerberosPrincipal;
	}

	public void setKerberosPrincipal(KerberosSpec kerberosPrincipal) {
		this.kerberosPrincipal = kerberosPrincipal;
	}	
	
}
