/*
 * Standalone program that configures and starts one bulk load. It describes a comma-separated HDFS
 * text file, the target table and its single column family, the load options, and a cluster
 * connection that includes YARN resource manager and job history addresses. It then hands the
 * three beans to BulkloadInvoker, which is built only after the connection has been created.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.BulkloadInvoker;
import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;

public class BulkloadMRTest {

	public static void main(String[] args) {

		// 設定欄位資訊
		List<BulkColumn> columns = new ArrayList<>();
		// Only the first column passes true; the other two pass false.
		BulkColumn bkc = new BulkColumn("cf:column1", true);
		columns.add(bkc);

		bkc = new BulkColumn("cf:column2", false);
		columns.add(bkc);

		bkc = new BulkColumn("cf:column3", false);
		columns.add(bkc);

		// 設定colunm family
		List<MetaColumnFamily> cfList = new ArrayList<MetaColumnFamily>();
		MetaColumnFamily columnFamily = new MetaColumnFamily("cf");
		cfList.add(columnFamily);

		// 設定檔案資訊
		FileInfoBean fileInfoBean = new FileInfoBean();
		fileInfoBean.setExistHeader(false);
		fileInfoBean.setFileLocation(BulkFile.BulkFileLocation.HDFS);
		fileInfoBean.setFilePath("/data2.txt");
		fileInfoBean.setOutputFolder(null);
		fileInfoBean.setSeparator(",");
		fileInfoBean.setFileType(BulkFile.BulkFileType.NORMAL_TEXT);

		// 設定Bulkload 資訊
		BulkInfoBean bulkInfoBean = new BulkInfoBean();
		bulkInfoBean.setBulkloadType(BulkloadDelivery.BulkloadType.HFILE);
		// Bad lines are to be skipped, and one timestamp, taken once at start, is passed for the
		// whole job.
		bulkInfoBean.setSkipBadLine(true);
		bulkInfoBean.setTimestamp(System.currentTimeMillis());
		bulkInfoBean.setColumns(columns);
		
		bulkInfoBean.setJobName("WeldeRio Bulkload Test");
		
		//hareBulkload.jar路徑
		bulkInfoBean.setJarPath("/home/user1/hareBulkload.jar");


		// 設定Bulkload Table 資訊
		TableInfoBean tableInfoBean = new TableInfoBean();
		tableInfoBean.setCompression(Compression.Algorithm.NONE);
		tableInfoBean.setPreSplit(false);
		tableInfoBean.setRegionCount(8);
		tableInfoBean.setTableName("table68");
		tableInfoBean.setCfList(cfList);
		tableInfoBean.setKeyDesignRule("");

		// 設定和Hbase連接的資訊
		Connection connection = new Connection("cluster-host.example", "2181");
		connection.setNameNodeHostPort("hdfs://cluster-host.example:9000");
		// The resource manager, scheduler, resource tracker and admin addresses share one host and
		// differ only by port.
		connection.setRmAddressHostPort("cluster-host.example:8032");
		connection.setRmSchedulerAddressHostPort("cluster-host.example:8030");
		connection.setRmResourceTrackerAddressHostPort("cluster-host.example:8031");
		connection.setRmAdminAddressHostPort("cluster-host.example:8033");
		connection.setMrJobhistoryAddress("cluster-host.example:10020");
		connection.setYarnNodeManagerAuxServices("mapreduce_shuffle");
		// Points at a coprocessor jar on the same HDFS name node set above.
		connection.setRegisterCoprocessorHdfsPath("hdfs://cluster-host.example:9000/welderio13.jar");

		connection.create(); // 向Hbase建立連接

		// 宣告BulkloadInvoker
		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		try {
			// 開始做Bulkload
			invoker.doBulkload(fileInfoBean, tableInfoBean, bulkInfoBean);
		} catch (Exception e) {
			// Any failure from the load is rethrown unchecked, so main ends with that exception
			// and keeps the original as its cause.
			throw new RuntimeException(e);
		}

	}
}
