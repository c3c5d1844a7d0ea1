/*
 * Builds and submits MapReduce jobs that push data into a Solr collection, either from an HBase
 * table or from delimited text files in HDFS. Each entry point first calls createConfiguration,
 * which puts the collection name, the comma-joined field names and the ZooKeeper settings onto the
 * configuration taken from the HBase connection. It then sets solr.operation.format, builds a Job,
 * points it at jarPath and hands it to SubmitJobForMR. The HBase paths feed HBaseMapper through a
 * Scan limited to the listed columns. The HDFS path feeds DiskMapper from text files and adds
 * separator and column-position settings.
 */
package com.welderio.index.solr.index;

import com.google.common.base.Joiner;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.SubmitJobForMR;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

public class IndexMRDriver {
	
	private static final String INDEX_JOB_PREFIX = "Hare_index_build_application_";
	private static final Log logger = LogFactory.getLog(IndexMRDriver.class);
	private String jarPath;
	private Connection connection;
	/**
	 * Supplies the ZooKeeper hosts and timeouts that createConfiguration writes into every job
	 * configuration.
	 */
	private IndexConnectionInfo indexConnection;
	
	public IndexMRDriver(Connection connection, IndexConnectionInfo indexConnection, String jarPath){
		this.jarPath = jarPath;
		this.connection = connection;
		this.indexConnection = indexConnection;
	}

	public static void main(String[] args) {
	
	}

	public void updateIndexFromHBase(String tableName, String collectionName, List<Field> fields, String jobName) throws IOException, ClassNotFoundException, InterruptedException {
		
		String fieldNames = Schema.concatFields(fields);
		Configuration conf = createConfiguration(collectionName, fieldNames);
		
		// This format value is the only configuration entry that differs from
		// createIndexFromHBase, and it is set on conf before the Job is built from it.
		conf.set("solr.operation.format", "ATOMIC");
		Job job = null;
		// A null jobName falls back to the generated timestamp name from createJobName.
		if(jobName == null)
			job = new Job(conf, createJobName());
		else
			job = new Job(conf, jobName);
			
		// With NullOutputFormat the job writes no MapReduce output files.
		job.setOutputFormatClass(NullOutputFormat.class);
		((JobConf) job.getConfiguration()).setJar(jarPath);
        logger.info("updateIndexFromHBase: " + job.getJobName());
        logger.info("Hare Index jar source:" + jarPath);
        
        Scan scan = new Scan();
        // Fetches 500 rows per scanner round trip, trading client memory for fewer calls.
        scan.setCaching(500);
        
        
        // Only the family and qualifier of each field are scanned; an empty fields list adds no
        // columns, so the Scan then returns every column.
        for (Field field : fields) {
        	byte[] family = Bytes.toBytes(field.getHBaseFamily());
        	byte[] qualifier = Bytes.toBytes(field.getHBaseQualifier());
        	scan.addColumn(family, qualifier);
		}
		// No map output key or value classes are declared, which fits the NullOutputFormat set
		// above.
		TableMapReduceUtil.initTableMapperJob(tableName, scan,	// tableName, scan
				HBaseMapper.class, null, null,					// mapperClass, outputKeyClass, outputValueClass
				job);					                     	// job
		
		SubmitJobForMR.submitJob(job, job.getJobName());
		
	}
	
	
	public void createIndexFromHBase(String tableName, String collectionName, List<Field> fields, String name) throws IOException, ClassNotFoundException, InterruptedException {
		
		String fieldNames = Schema.concatFields(fields);
		Configuration conf = createConfiguration(collectionName, fieldNames);
		
		conf.set("solr.operation.format", "OVERRIDE");
		// Unlike updateIndexFromHBase, a name is always generated first and only replaced when one
		// is given; the resulting name is the same.
		Job job = new Job(conf, createJobName());
		if(name != null)
			job.setJobName(name);
		job.setOutputFormatClass(NullOutputFormat.class);
		((JobConf) job.getConfiguration()).setJar(jarPath);
        logger.info("createIndexFromHBase: " + job.getJobName());
        logger.info("Hare Index jar source:" + jarPath);
        
        Scan scan = new Scan();
        scan.setCaching(500);
        
        
        for (Field field : fields) {
        	byte[] family = Bytes.toBytes(field.getHBaseFamily());
        	byte[] qualifier = Bytes.toBytes(field.getHBaseQualifier());
        	scan.addColumn(family, qualifier);
		}
		TableMapReduceUtil.initTableMapperJob(tableName, scan,	// tableName, scan
				HBaseMapper.class, null, null,					// mapperClass, outputKeyClass, outputValueClass
				job);					                     	// job
		
		SubmitJobForMR.submitJob(job, job.getJobName());
		
	}

	public void createIndexFromDisk() throws Exception {
		
		// Always throws, so callers must use the HBase or HDFS entry points instead.
		throw new Exception("Not yet supported.");
		
	}
	
	public void createIndexFromHDFS(String hdfsPath, String collectionName, String separator, Map<Field, Integer> field2position) throws IOException, ClassNotFoundException, InterruptedException {
		
		// Both lists are filled in the same loop, so index i of fields matches index i of
		// positions whatever order the map iterates in; for example {id→0, cf:column1→2} yields
		// position "0,2", or "2,0" with the field names in the matching order.
		List<Field> fields = new ArrayList<Field>(field2position.size());
		List<Integer> positionList = new ArrayList<Integer>(field2position.size());
		for (java.util.Map.Entry<Field, Integer> e : field2position.entrySet()) {
			fields.add(e.getKey());
			positionList.add(e.getValue());
		}
		
		String fieldNames = Schema.concatFields(fields);
		String position = Joiner.on(",").join(positionList);
		Configuration conf = createConfiguration(collectionName, fieldNames, position, separator);
		
		// Uses the same ATOMIC format as updateIndexFromHBase.
		conf.set("solr.operation.format", "ATOMIC");
		Job job = new Job(conf, createJobName());
		
		// No Scan or table setup is needed here: input comes from the text files added below
		// through TextInputFormat, which reads them line by line.
		job.setMapperClass(DiskMapper.class);
		
		((JobConf) job.getConfiguration()).setJar(jarPath);
        logger.info("createIndexFromHDFS: " + job.getJobName());
        logger.info("Hare Index jar source:" + jarPath);

        FileInputFormat.addInputPath(job, new Path(hdfsPath));
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(NullOutputFormat.class);

        SubmitJobForMR.submitJob(job, job.getJobName());
			
	}

	/**
	 * Adds the two bulk-file settings on top of the shared ones; separator and position are stored
	 * exactly as given.
	 */
	private Configuration createConfiguration(String collectionName, String fieldNames, String position, String separator) {
		Configuration conf = createConfiguration(collectionName, fieldNames);
		
		conf.set("solr.bulk.file.separator", separator);
		conf.set("solr.bulk.file.field.position", position);
		return conf;
	}


	private Configuration createConfiguration(String collectionName, String fieldNames) {
		// Starts from the HBase connection's configuration, so the job inherits its cluster
		// settings.
		Configuration conf = connection.getConfig();
        URL indexProperty = IndexMRDriver.class.getResource("/property.prop");
        // An optional /property.prop on the classpath can supply a YARN application classpath. If
        // the file is absent this block is skipped; if loading fails, the error is logged and the
        // property is simply not found.
        if(indexProperty != null){
        	Properties prop = new Properties();
        	try {
				prop.load(indexProperty.openStream());
			} catch (IOException e) {
				logger.error(e.getStackTrace());
			}
        	if(prop.getProperty("clouderaYarnClassPath") != null)
        		conf.set("yarn.application.classpath", prop.getProperty("clouderaYarnClassPath"));
        }
        
		// The numeric timeouts are turned into strings by concatenating them with "".
		conf.set("solr.zookeeper.client.timeout", indexConnection.getSolrZkClientTimeout() + "");
  		conf.set("solr.zookeeper.connect.timeout", indexConnection.getSolrZkConnectTimeout() + "");
  		conf.set("solr.zookeeper", indexConnection.getZkHostsStr());
		conf.set("solr.index.fieldNames", fieldNames);
		conf.set("solr.index.collectionName", collectionName);
		// Fixed at 3000 for every job; no caller can change it.
		conf.set("solr.index.flush.volumes", "3000");
		return conf;
	}
	
	private String createJobName(){
		// The name is unique only to the millisecond, so two jobs created within the same
		// millisecond share a name.
		return INDEX_JOB_PREFIX + System.currentTimeMillis();
	}



}
