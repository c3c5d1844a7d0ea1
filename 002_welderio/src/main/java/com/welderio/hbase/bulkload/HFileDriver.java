/*
 * Loads a delimited file into an HBase table by writing HFiles and then moving them into the
 * table, with optional index building afterwards. triggerBulkload runs the steps in order: build
 * the configuration, set the job up for incremental load against the table's regions, clear the
 * bad-line temp folder, and submit the job. It then merges the mappers' bad-line files into one
 * result file, loads the HFiles and, if asked, runs the index job. logRootPath is set at the start
 * of triggerBulkload and read by doIndexJob and getAllBadLineFile, so those depend on
 * triggerBulkload having set it first.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.SubmitJobForMR;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.handler.schema.bean.SchemaResponse;
import com.welderio.index.service.IndexService;
import com.welderio.index.service.SchemaService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class HFileDriver extends JobDriver {

    /**
     * Job log root taken from the configuration in triggerBulkload; it is used to build the
     * default bad-line and index-error paths.
     */
    private String logRootPath;

    @Override
    public void triggerBulkload(Connection connection, BulkloadDelivery delivery) throws HareMRDriverException {
        Configuration conf = null;
        HTable hTable = null;
        try {
            conf = super.createConfiguration(connection, delivery);
            logRootPath = conf.get(BULK_LOG_DEFAULT_ROOT_PATH);
            Job job = new Job(conf, delivery.getJobName());

            @SuppressWarnings("unchecked")
            Class<Mapper<LongWritable, Text, ImmutableBytesWritable, Put>> mapperClass = (Class<Mapper<LongWritable, Text, ImmutableBytesWritable, Put>>) Class.forName(delivery.getBulkFile().getFileTypeMapperClass());

            job.setMapperClass(mapperClass);
            job.setMapOutputKeyClass(ImmutableBytesWritable.class);
            job.setMapOutputValueClass(Put.class);
            job.setInputFormatClass(TextInputFormat.class);
            // 不能少，要不然會報Mapper classNOt found
            ((JobConf) job.getConfiguration()).setJar(delivery.getJarPath());

            hTable = new HTable(conf, delivery.getBulkTable().getTableName());
            // Configures the job to sort and partition the Puts by the table's current regions and
            // to write HFiles instead of table writes.
            HFileOutputFormat.configureIncrementalLoad(job, hTable);
            FileInputFormat.addInputPath(job, new Path(delivery.getBulkFile().getFilePath()));
            FileOutputFormat.setOutputPath(job, new Path(delivery.getBulkFile().getOutputFolder()));

            // Clearing the temp folder before submission keeps bad lines from an earlier run with
            // the same job name out of this run's result.
            createBadlineFolder(conf);// 建立Badline資料夾
            SubmitJobForMR.submitJob(job, "JobControl_" + job.getJobName().trim());
            getAllBadLineFile(conf, delivery);// 收集Badline資料夾中的檔案
            LoadIncrementalHFiles lihf = new LoadIncrementalHFiles(conf);
            // Moves the HFiles from the output folder into the table's regions.
            lihf.doBulkLoad(new Path(delivery.getBulkFile().getOutputFolder()), hTable);

            // triggerBulkload之後執行index job
            if (delivery.isDoIndexJob()) {
                doIndexJob(conf,connection, delivery);
            }
        } catch (Exception e) {
            // A failure in any step surfaces as a RuntimeException carrying only the message.
            throw new RuntimeException(e.getMessage());
        } finally {
            // 刪除HFile
            try {
                if (hTable != null) {
                    hTable.close();
                }
                // The output folder is removed whether or not the load succeeded, so a failed load
                // leaves no HFiles behind to retry from.
                FileSystem hdfs = FileSystem.get(conf);
                Path outputFolderPath = new Path(delivery.getBulkFile().getOutputFolder());
                if (hdfs.exists(outputFolderPath)) {
                    hdfs.delete(outputFolderPath, true);
                }
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Matches the delivery's columns to the fields of the index schema named after the table,
     * recording each matched field with the column's position in the input line; the key column is
     * recorded under the field name id. For example, columns [rowid(key), name, age] with schema
     * fields name and city give {id:0, name:1}. That is two entries, so the index update runs.
     * Errors are not thrown but written as text to an indexError file under the job's log folder.
     */
    protected void doIndexJob(Configuration conf, Connection connection, BulkloadDelivery delivery) {
        try {
            IndexConnectionInfo indexConnInfo = IndexConnectionFactory.createCloudSolrConnection(connection.getSolrZKHosts());
            SchemaResponse response = new SchemaService(indexConnInfo).getSchema(delivery.getBulkTable().getTableName());
            Schema indexSchema = response.getSchema();
            if (indexSchema != null && indexSchema.getFields() != null) {
                Map<Field, Integer> field2position = new HashMap<Field, Integer>();
                find: for (int i = 0; i < delivery.getBulkColumns().size(); i++) {
                    BulkColumn bColumn = delivery.getBulkColumns().getColumnByIndex(i);
                    if (!bColumn.isKey()) {
                        for (Field field : indexSchema.getFields()) {
                            if (bColumn.getName().equals(field.getName())) {
                                field2position.put(field, i);
                                // Jumps to the next column after the first matching field, so each
                                // column maps to at most one field.
                                continue find;
                            }
                        }
                    } else {

                        field2position.put(new Field("id"), i); // PUT SPECIAL key
                    }
                }
                // 只有key無意義
                if (field2position.size() > 1) {
                    IndexService service = new IndexService(indexConnInfo);
                    service.updateIndexFromDiskViaMapReduce(connection, delivery.getBulkFile().getFilePath(), delivery.getBulkTable().getTableName(), delivery.getBulkFile().getSeparator(), field2position, delivery.getIndexJarPath());
                }
            }
        } catch (Exception e) {
            try {
                // The path is logRootPath/jobName/indexError; create overwrites any earlier file
                // there.
                String indexErrorPath = logRootPath + "/" + delivery.getJobName().trim() + "/indexError";
                FileSystem hdfs = FileSystem.get(conf);
                Path newFolderPath = new Path(indexErrorPath);
                byte[] byt = e.getMessage().getBytes();
                FSDataOutputStream fsOutStream = hdfs.create(newFolderPath);
                fsOutStream.write(byt);
                fsOutStream.close();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage());
            }
        }
    }

    /**
     * Deletes the mappers' temp bad-line folder with all its contents and recreates it empty.
     */
    protected void createBadlineFolder(Configuration conf) throws Exception {
        FileSystem hdfs = FileSystem.get(conf);
        Path newFolderPath = new Path(conf.get(BULK_LOG_TEMP_FILE_PATH));
        if (hdfs.exists(newFolderPath)) {
            hdfs.delete(newFolderPath, true);
        }

        hdfs.mkdirs(newFolderPath);
    }

    /**
     * Merges every mapper's bad-line file into one result file: the delivery's result path when
     * set and non-empty, otherwise logRootPath/jobName/badline. An existing result file is
     * appended to, so each run adds a section headed by the job name. Each line of each temp file
     * is copied in listing order, then the temp folder is deleted. When the temp folder holds no
     * files, nothing is written and the folder stays.
     */
    protected void getAllBadLineFile(Configuration conf, BulkloadDelivery delivery) throws Exception {
        String badLinePath = logRootPath + "/" + delivery.getJobName().trim() + "/badline";
        if (delivery.getBkResultFilePath() != null && !delivery.getBkResultFilePath().equals("")) {
            badLinePath = delivery.getBkResultFilePath();
        }

        FileSystem hdfs = FileSystem.get(conf);
        Path badLineMapperPath = new Path(conf.get(BULK_LOG_TEMP_FILE_PATH));
        FileStatus[] status = hdfs.listStatus(badLineMapperPath);
        if (status.length > 0) {
            String badLineString = null;
            Path finalBadLineFile = new Path(badLinePath);
            FSDataOutputStream fsOutStream = hdfs.exists(finalBadLineFile) ? hdfs.append(finalBadLineFile) : hdfs.create(finalBadLineFile);
            byte[] byt = ("=====Job:" + delivery.getJobName() + " Bad line Infomation=====").getBytes();
            fsOutStream.write(byt);
            fsOutStream.write("\n".getBytes(), 0, "\n".length());
            for (int i = 0; i < status.length; i++) {
                BufferedReader br = new BufferedReader(new InputStreamReader(hdfs.open(status[i].getPath())));
                while ((badLineString = br.readLine()) != null) {
                    byt = badLineString.getBytes();
                    fsOutStream.write(byt);
                    fsOutStream.write("\n".getBytes(), 0, "\n".length());
                }
                br.close();
            }
            fsOutStream.close();
            hdfs.delete(badLineMapperPath, true);
        }
    }
}
