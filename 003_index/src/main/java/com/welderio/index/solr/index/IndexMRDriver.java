package com.welderio.index.solr.index;

import com.google.common.base.Joiner;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.SubmitJobForMR;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;

import java.io.IOException;
import java.io.InputStream;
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

/**
 * The Class IndexMRDriver.
 */
public class IndexMRDriver {

    /** The Constant INDEX_JOB_PREFIX. */
    private static final String INDEX_JOB_PREFIX = "Hare_index_build_application_";

    /** The Constant logger. */
    private static final Log logger = LogFactory.getLog(IndexMRDriver.class);

    /** The jar path. */
    private String jarPath;

    /** The connection. */
    private Connection connection;

    /** The index connection. */
    private IndexConnectionInfo indexConnection;

    /**
     * Instantiates a new index mr driver.
     *
     * @param connection
     *            the connection
     * @param indexConnection
     *            the index connection
     * @param jarPath
     *            the jar path
     */
    public IndexMRDriver(Connection connection, IndexConnectionInfo indexConnection, String jarPath) {
        this.jarPath = jarPath;
        this.connection = connection;
        this.indexConnection = indexConnection;
    }

    /**
     * The main method.
     *
     * @param args
     *            the arguments
     */
    public static void main(String[] args) {

    }

    /**
     * Update index from HBase.
     *
     * @param tableName
     *            the table name
     * @param collectionName
     *            the collection name
     * @param fields
     *            the fields
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException
     *             the class not found exception
     * @throws InterruptedException
     *             the interrupted exception
     */
    public void updateIndexFromHBase(String tableName, String collectionName, List<Field> fields) throws IOException, ClassNotFoundException, InterruptedException {
        String fieldNames = Schema.concatFields(fields);
        Configuration conf = createConfiguration(collectionName, fieldNames);
        // ATOMIC makes HBaseMapper send "set" maps, so only the scanned fields change on documents
        // that already exist.
        conf.set("solr.operation.format", "ATOMIC");
        Job job = new Job(conf, createJobName());
        job.setOutputFormatClass(NullOutputFormat.class);
        ((JobConf) job.getConfiguration()).setJar(jarPath);
        logger.info("updateIndexFromHBase: " + job.getJobName());
        logger.info("Hare Index jar source:" + jarPath);

        Scan scan = new Scan();
        // Fetches 500 rows per scanner round trip, which trades memory in each mapper for fewer
        // calls to the region servers.
        scan.setCaching(500);
        for (Field field : fields) {
            byte[] family = Bytes.toBytes(field.getHBaseFamily());
            byte[] qualifier = Bytes.toBytes(field.getHBaseQualifier());
            // Only the configured columns are scanned, which HBaseMapper relies on when it checks
            // that each row has exactly the configured fields.
            scan.addColumn(family, qualifier);
        }
        TableMapReduceUtil.initTableMapperJob(tableName, scan, HBaseMapper.class, null, null, job);
        SubmitJobForMR.submitJob(job, job.getJobName());
    }

    /**
     * Creates the index from HBase.
     *
     * @param tableName
     *            the table name
     * @param collectionName
     *            the collection name
     * @param fields
     *            the fields
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException
     *             the class not found exception
     * @throws InterruptedException
     *             the interrupted exception
     */
    public void createIndexFromHBase(String tableName, String collectionName, List<Field> fields) throws IOException, ClassNotFoundException, InterruptedException {
        String fieldNames = Schema.concatFields(fields);
        Configuration conf = createConfiguration(collectionName, fieldNames);
        // OVERRIDE sends plain values, so each full document replaces any earlier one with the
        // same id.
        conf.set("solr.operation.format", "OVERRIDE");
        Job job = new Job(conf, createJobName());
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
        TableMapReduceUtil.initTableMapperJob(tableName, scan, HBaseMapper.class, null, null, job);
        SubmitJobForMR.submitJob(job, job.getJobName());
    }

    /**
     * Creates the index from disk.
     *
     * @throws Exception
     *             the exception
     */
    public void createIndexFromDisk() throws Exception {
        throw new Exception("Not yet supported.");
    }

    /**
     * Creates the index from hdfs.
     *
     * @param hdfsPath
     *            the hdfs path
     * @param collectionName
     *            the collection name
     * @param separator
     *            the separator
     * @param field2position
     *            the field2position
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ClassNotFoundException
     *             the class not found exception
     * @throws InterruptedException
     *             the interrupted exception
     */
    public void createIndexFromHDFS(String hdfsPath, String collectionName, String separator, Map<Field, Integer> field2position) throws IOException, ClassNotFoundException,
            InterruptedException {
        List<Field> fields = new ArrayList<Field>(field2position.size());
        List<Integer> positionList = new ArrayList<Integer>(field2position.size());
        // Fields and positions come from one pass over the entry set, keeping the two comma-joined
        // lists in the same order whatever the map's own order is.
        for (Map.Entry<Field, Integer> entry : field2position.entrySet()) {
            fields.add(entry.getKey());
            positionList.add(entry.getValue());
        }
        String fieldNames = Schema.concatFields(fields);
        // The positions are column indexes into each split line; for example "0,3" means the first
        // field is column 0 and the second is column 3.
        String position = Joiner.on(",").join(positionList);
        Configuration conf = createConfiguration(collectionName, fieldNames, position, separator);
        conf.set("solr.operation.format", "ATOMIC");
        Job job = new Job(conf, createJobName());
        // No output keys are written, and output goes to NullOutputFormat; indexing happens as a
        // side effect inside the mapper.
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
     * Creates the configuration.
     *
     * @param collectionName
     *            the collection name
     * @param fieldNames
     *            the field names
     * @param position
     *            the position
     * @param separator
     *            the separator
     * @return the configuration
     */
    private Configuration createConfiguration(String collectionName, String fieldNames, String position, String separator) {
        Configuration conf = createConfiguration(collectionName, fieldNames);
        conf.set("solr.bulk.file.separator", separator);
        conf.set("solr.bulk.file.field.position", position);
        return conf;
    }

    /**
     * Creates the configuration.
     *
     * @param collectionName
     *            the collection name
     * @param fieldNames
     *            the field names
     * @return the configuration
     */
    private Configuration createConfiguration(String collectionName, String fieldNames) {
        // Settings are written onto the connection's own configuration object, so they carry into
        // every job built from it.
        Configuration conf = connection.getConfig();
        URL indexProperty = IndexMRDriver.class.getResource("/property.prop");
        if (indexProperty != null) {
            Properties prop = new Properties();
            try {
                // A failed load is logged and ignored, leaving the job to run without the extra
                // classpath.
                InputStream in = indexProperty.openStream();
                prop.load(in);
                in.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            if (prop.getProperty("clouderaYarnClassPath") != null) {
                conf.set("yarn.application.classpath", prop.getProperty("clouderaYarnClassPath"));
            }
        }
        conf.set("solr.zookeeper.client.timeout", this.indexConnection.getSolrZkClientTimeout() + "");
        conf.set("solr.zookeeper.connect.timeout", this.indexConnection.getSolrZkConnectTimeout() + "");
        conf.set("solr.zookeeper", this.indexConnection.getZkHostsStr());
        conf.set("solr.index.fieldNames", fieldNames);
        conf.set("solr.index.collectionName", collectionName);
        // Batch size for each mapper's flush to Solr; DiskMapper and HBaseMapper parse it with
        // Integer.valueOf.
        conf.set("solr.index.flush.volumes", "3000");
        return conf;
    }

    /**
     * Creates the job name.
     *
     * @return the string
     */
    private String createJobName() {
        // Jobs are told apart only by the millisecond timestamp, so two jobs built in the same
        // millisecond get the same name.
        return INDEX_JOB_PREFIX + System.currentTimeMillis();
    }
}
