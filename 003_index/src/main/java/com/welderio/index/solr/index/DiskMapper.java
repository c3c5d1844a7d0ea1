/*
 * Reads delimited text lines, picks configured columns out of each one and sends them to a Solr
 * collection in batches; the mapper writes no job output, so its whole effect is the Solr updates.
 * setup must run first: it reads the job configuration, creates the shared cacheDoc batch, chooses
 * the value strategy and opens a cloud Solr connection through ZooKeeper. map turns each line into
 * a list of FieldValue pairs, appends it to cacheDoc and flushes once the batch reaches
 * flushVolumes. cleanup sends whatever is left after the last line.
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
 * The Class DiskMapper.
 */
public class DiskMapper extends Mapper<LongWritable, Text, NullWritable, NullWritable> {

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(DiskMapper.class);

    /** The fields. */
    private List<String> fields;

    /** The field positions. */
    private String[] fieldPositions;

    /** The collection name. */
    private String collectionName;

    /** The separator. */
    private String separator;

    /** The flush volumes. */
    private int flushVolumes;

    /** The index data handler. */
    private IIndexDataHandler indexDataHandler;

    /** The value builder. */
    private AbstractValueBuildStrategy valueBuilder;

    /** The cache doc. */
    private List<List<FieldValue>> cacheDoc;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.hadoop.mapreduce.Mapper#cleanup(org.apache.hadoop.mapreduce
     * .Mapper.Context)
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        // Sends the partial batch left after the last map call; with flushVolumes 3000 and 7100
        // input lines, two flushes happen in map and the last 1100 rows go out here.
        super.cleanup(context);
        if (cacheDoc.size() > 0) {
            try {
                LOG.info("Flush to Solr on cleanup stage " + new Date().toString());
                indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
                // The batch is only emptied after a successful update, so a failed send leaves it
                // intact when the exception propagates.
                cacheDoc.clear();
            } catch (Exception e) {
                LOG.error(e.getMessage());
                // Wrapping in IOException fits the Mapper signature and fails the task instead of
                // losing the rows silently.
                throw new IOException(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.hadoop.mapreduce.Mapper#setup(org.apache.hadoop.mapreduce.
     * Mapper.Context)
     */
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        final Configuration conf = context.getConfiguration();
        // Created before anything else because both map and cleanup dereference cacheDoc.
        this.cacheDoc = new ArrayList<List<FieldValue>>();
        String zkHosts = conf.get("solr.zookeeper");
        // Integer.valueOf throws NumberFormatException when a key is missing or not numeric,
        // failing setup before any line is read.
        int zkCliTimeout = Integer.valueOf(conf.get("solr.zookeeper.client.timeout"));
        int zkConnTimeout = Integer.valueOf(conf.get("solr.zookeeper.connect.timeout"));
        this.collectionName = conf.get("solr.index.collectionName");
        this.flushVolumes = Integer.valueOf(conf.get("solr.index.flush.volumes"));
        // The i-th name here pairs with the i-th entry of fieldPositions in map, so both lists
        // must share order and length.
        this.fields = new ArrayList<String>(Arrays.asList(conf.get("solr.index.fieldNames").split(",")));

        this.separator = conf.get("solr.bulk.file.separator");
        this.fieldPositions = conf.get("solr.bulk.file.field.position").split(",");

        // Any value other than exactly OVERRIDE selects atomic updates; a missing key makes equals
        // throw a NullPointerException.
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

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.hadoop.mapreduce.Mapper#map(KEYIN, VALUEIN,
     * org.apache.hadoop.mapreduce.Mapper.Context)
     */
    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException {
        List<FieldValue> rowData = new ArrayList<FieldValue>();
        // split takes a regex, and the backslash escapes the separator's first character so a
        // value such as "|" matches literally; "a|b|c" gives [a, b, c]. Trailing empty columns are
        // dropped by split, so a position pointing at one throws ArrayIndexOutOfBoundsException.
        final String[] rows = value.toString().split("\\" + separator);
        try {
            for (int i = 0; i < fieldPositions.length; i++) {
                // Positions are zero-based column indexes: with fields "title,id", positions "2,0"
                // and line "a|b|c", title gets c and id gets a.
                int fieldPos = Integer.parseInt(fieldPositions[i]);

                rowData.add(new FieldValue(fields.get(i), rows[fieldPos]));
            }

            // The row joins the batch before the size check, so the line that brings the batch to
            // flushVolumes is included in that flush.
            cacheDoc.add(rowData);

            if (cacheDoc.size() >= flushVolumes) {
                LOG.info("Flush to Solr " + new Date().toString());
                indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
                cacheDoc.clear();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            // Any parse, index or Solr error fails the task rather than skipping the line.
            throw new IOException(e);
        }
    }
}
