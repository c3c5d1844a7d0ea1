/*
 * Holds the optional Kerberos identity for a Hadoop or HBase connection and applies it to Hadoop
 * Configuration objects. initAuthentication decides from the config whether Kerberos is used and
 * stores a principal or null. buildAuthenticationConfig then writes either the principal settings
 * or a disabled flag, based only on whether that field is non-null. The principal must therefore
 * be set before buildAuthenticationConfig is called. Both methods end by passing the config to
 * UserGroupInformation.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public abstract class AbstractConnection {
	
	protected KerberosSpec kerberosPrincipal;
	
	public void initAuthentication(Configuration config) {
		// Stays null when the config does not ask for authentication. In that case a principal
		// that was set earlier is cleared by the setter below.
		KerberosPrincipal k = null;
		if (KerberosPrincipal.isAuthentication(config)) {
			// This local shadows the field. The field only changes through setKerberosPrincipal.
			KerberosPrincipal kerberosPrincipal = new KerberosPrincipal();
			kerberosPrincipal.kinit(config);
			k = kerberosPrincipal;
		}
		
		this.setKerberosPrincipal(k);
		
		UserGroupInformation.setConfiguration(config);
	}
	
	public void buildAuthenticationConfig(Configuration config) {
		// Kerberos support
		if (isKerberosEnabled()) {
			// Each principal name comes from the stored spec, and both authentication keys are
			// forced to "kerberos".
			config.set(KerberosPrincipal.ENABLE_KERBEROS, "true");
			config.set(KerberosPrincipal.HBASE_MASTER_PRINCIPAL, kerberosPrincipal.getHbaseMasterPrincipal());
			config.set(KerberosPrincipal.HBASE_RS_PRINCIPAL, kerberosPrincipal.getHbaseRegionServerPrincipal());
			config.set(KerberosPrincipal.DFS_NAMENODE_PRINCIPAL, kerberosPrincipal.getDfsNameNodePrincipal());
			config.set(KerberosPrincipal.DFS_DATANODE_PRINCIPAL, kerberosPrincipal.getDfsDataNodePrincipal());
			config.set(KerberosPrincipal.HIVE_META_PRINCIPAL, kerberosPrincipal.getHiveMetaStorePrincipal());
			config.set(KerberosPrincipal.YARN_RESOURCE_PRINCIPAL, kerberosPrincipal.getYarnResourceMgrPrincipal());
			config.set(KerberosPrincipal.YARN_NODE_PRINCIPAL, kerberosPrincipal.getYarnNodeMgrPrincipal());
			config.set("hbase.security.authentication", "kerberos");
			config.set("hadoop.security.authentication", "kerberos");
		} else {
			config.set(KerberosPrincipal.ENABLE_KERBEROS, "false");
		}
		
		UserGroupInformation.setConfiguration(config);
	}
	
	public boolean isKerberosEnabled() {
		// Kerberos counts as enabled exactly when a principal is stored, whatever the config says.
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
