/*
 * A Hadoop mapper that reads delimited text lines, picks columns by configured positions and sends
 * them to a Solr collection in batches through IndexDataHandler. setup reads every setting from
 * the job configuration and opens the cloud connection. map buffers one row per line in cacheDoc
 * and flushes once the buffer reaches flushVolumes. cleanup sends whatever is left. Nothing is
 * written to the context.
 */
package com.welderio.index.solr.index;

import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.impl.IndexDataHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 *
 * 磁盘映射
 *
 */
public class DiskMapper extends Mapper<LongWritable, Text, NullWritable, NullWritable> {

    private static final Log LOG = LogFactory.getLog(DiskMapper.class);

    /**
     * Paired with fieldPositions by index: with names "id,name", positions "0,2" and the line
     * "a|b|c", id gets a and name gets c.
     */
    private List<String> fields;
    private String[] fieldPositions;
    private String collectionName;
    private String separator;
    private int flushVolumes;

    private IIndexDataHandler indexDataHandler;

    private AbstractValueBuildStrategy valueBuilder;

    /**
     * Rows not yet sent to Solr; each inner list becomes one document.
     */
    private List<List<FieldValue>> cacheDoc;
    
	@Override
	protected void cleanup(
			Mapper<LongWritable, Text, NullWritable, NullWritable>.Context context)
			throws IOException, InterruptedException {
		super.cleanup(context);

		// Sends the last partial batch: with 2500 lines and flushVolumes 1000, map flushes twice
		// and 500 rows go out here.
		if (cacheDoc.size() > 0) {
			try {
				LOG.info("Flush to Solr on cleanup stage " + new Date().toString());
				indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
				cacheDoc.clear();
			} catch (Exception e) {
	        	LOG.error(e.getMessage());
	            throw new IOException(e);
			}
		}
	}



	@Override
    protected void setup(Mapper<LongWritable, Text, NullWritable, NullWritable>.Context context)
            throws IOException, InterruptedException {

        Configuration conf = context.getConfiguration();

        cacheDoc = new ArrayList<List<FieldValue>>();
        //zookeeper信息
        String zkHosts = conf.get("solr.zookeeper");
        // A missing key gives null here, and Integer.valueOf then throws, failing setup.
        int zkCliTimeout = Integer.valueOf(conf.get("solr.zookeeper.client.timeout"));
        int zkConnTimeout = Integer.valueOf(conf.get("solr.zookeeper.connect.timeout"));

        //solr collection集合名称
        this.collectionName = conf.get("solr.index.collectionName");

        //提交缓存的个数
        this.flushVolumes = Integer.valueOf(conf.get("solr.index.flush.volumes"));

        //需要索引的字段名
        this.fields = new ArrayList<String>(Arrays.asList(conf.get("solr.index.fieldNames").split(",")));

        this.separator = conf.get("solr.bulk.file.separator");
        this.fieldPositions = conf.get("solr.bulk.file.field.position").split(",");

        // OVERRIDE selects full replacement and any other value selects atomic updates; a missing
        // key makes the equals call throw.
        if (conf.get("solr.operation.format").equals("OVERRIDE")) {
            this.valueBuilder = new OverrideAllValueStrategy();
        } else {
            this.valueBuilder = new AtomicUpdateValueStrategy();
        }
        try {
            IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(zkHosts, zkCliTimeout, zkConnTimeout);
            indexDataHandler = new IndexDataHandler(indexConnection);
        } catch (Exception e) {
        	LOG.error(e.getMessage());
            throw new IOException(e);
        }
    }

    @Override
    protected void map(LongWritable key, Text value, Mapper<LongWritable, Text, NullWritable, NullWritable>.Context context)
            throws IOException {

        List<FieldValue> rowData = new ArrayList<FieldValue>();
        // A backslash is prefixed so a single regex-special separator such as | is split
        // literally.
        String[] rows = value.toString().split("\\" + separator);
        try {
            for (int i = 0; i < fieldPositions.length; ++i) {
            	int fieldPos = Integer.parseInt(fieldPositions[i]);
            	// A line with fewer columns than a configured position, or more positions than
            	// field names, throws; this is rethrown as an IOException and fails the task.
            	rowData.add(new FieldValue(fields.get(i), rows[fieldPos]));            	
            }
            // The row is added before the threshold check, so the batch that is flushed includes
            // it.
            cacheDoc.add(rowData);

            if (cacheDoc.size() >= flushVolumes) {
            	LOG.info("Flush to Solr " + new Date().toString());
                indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
                // Cleared only after a successful update; on failure the exception propagates with
                // the batch still buffered.
                cacheDoc.clear();
            }
        } catch (Exception e) {
        	LOG.error(e.getMessage());
            throw new IOException(e);
        }
    }

}
