/*
 * Runs a map-only MapReduce job that parses the delivery's input file with the mapper class the
 * delivery names and writes the resulting Puts directly into the target table through
 * TableOutputFormat. The configuration comes from JobDriver.createConfiguration, which is how the
 * mapper receives the separator, columns and key design. The call blocks until the job ends. Any
 * error, including a job that does not succeed, reaches the caller as a HareMRDriverException
 * carrying only the message.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class HBaseDriver extends JobDriver {
    
    /**
     * 觸發批次載入
     *
     * @param delivery 交付物 (BulkloadDelivery)
     * @param connection 連線物 (Connection)
     * @throws HareMRDriverException if something when server MapReduce and failed
     */
    @Override
    public void triggerBulkload(Connection connection, BulkloadDelivery delivery) throws HareMRDriverException {

        try {

            Configuration conf = super.createConfiguration(connection, delivery);
            Job job = new Job(conf, delivery.getJobName());

            @SuppressWarnings("unchecked")
            Class<Mapper<LongWritable, Text, ImmutableBytesWritable, Put>> mapperClass = (Class<Mapper<LongWritable, Text, ImmutableBytesWritable, Put>>) Class.forName(delivery.getBulkFile().getFileTypeMapperClass());
            job.setMapperClass(mapperClass);

            job.setMapOutputKeyClass(ImmutableBytesWritable.class);
            job.setMapOutputValueClass(Put.class);
            job.setOutputFormatClass(TableOutputFormat.class);

            job.setInputFormatClass(TextInputFormat.class);
            // 不能少，要不然會報Mapper classNOt found
            ((JobConf) job.getConfiguration()).setJar(delivery.getJarPath());
            FileInputFormat.addInputPath(job, new Path(delivery.getBulkFile().getFilePath()));
            // Sets the output table; with no reducer class and zero reduce tasks, mapper output
            // goes straight to the table.
            TableMapReduceUtil.initTableReducerJob(delivery.getBulkTable().getTableName(), null, job);
            job.setNumReduceTasks(0);
            // A failed or killed job is reported to the caller like any other driver error.
            if (!job.waitForCompletion(true)) {
                throw new Exception("Job " + delivery.getJobName() + " failed");
            }
        } catch (Exception e) {

            // Only the message is kept; the original exception and its stack trace are not
            // attached.
            throw new HareMRDriverException(e.getMessage());
        }
    }

}
