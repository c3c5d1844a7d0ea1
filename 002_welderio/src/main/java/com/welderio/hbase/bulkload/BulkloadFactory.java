/*
 * Builds a BulkloadDelivery from the three request beans. The constructor takes the load type,
 * columns, key rule and job settings, then assignFile and asignTable attach the input file and the
 * target table through the connection held by the factory.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public class BulkloadFactory {

	private Connection connection;
	
	public BulkloadFactory(Connection connection) {
		this.connection = connection;
	}
	
	public BulkloadDelivery createBulkloadDelivery(FileInfoBean fileBean ,TableInfoBean tableBean ,BulkInfoBean bulkBean){
		
		// bkResultFilePath comes from the file bean and the key design rule from the table bean;
		// every other constructor argument comes from the bulk bean.
		BulkloadDelivery delivery = new BulkloadDelivery(bulkBean.getBulkloadType(), bulkBean.getColumns(), 
				tableBean.getKeyDesignRule(), bulkBean.isSkipBadLine(), bulkBean.getTimestamp(), bulkBean.getJarPath(), 
				bulkBean.getIndexJarPath(), bulkBean.getJobName(), fileBean.getBkResultFilePath(),bulkBean.isDoIndexJob());
		
		// Each call returns a new delivery, and the same connection and its config are passed to
		// both assignments.
		delivery.assignFile(connection, fileBean.getFileType(), fileBean.getFileLocation(), fileBean.getFilePath(), 
				fileBean.getOutputFolder(), fileBean.getSeparator(), fileBean.isExistHeader(), connection.getConfig());
		
		delivery.asignTable(connection, tableBean.getTableName(), tableBean.getCfList(), 
				tableBean.isPreSplit(), tableBean.getRegionCount(), tableBean.getCompression(), tableBean.getPreSplitAlgo(), tableBean.getStartKey(), tableBean.getEndKey(), tableBean.getRowKeyRange());
				
		return delivery;
	}
}
