/*
 * Turns each HBase row from a table scan into a Solr document and sends documents to a collection
 * in batches, writing nothing to the job output. setup reads the job configuration, creates the
 * shared cacheDoc batch, chooses override or atomic values and opens a cloud Solr connection
 * through ZooKeeper. map converts one Result into FieldValue pairs keyed by encoded column names,
 * rejects rows missing any configured column and flushes at flushVolumes. cleanup sends the
 * remainder, and cacheDoc is emptied only after each successful send.
 */
package com.welderio.index.solr.index;

import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.impl.IndexDataHandler;
import com.welderio.index.handler.schema.bean.Field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;

/**
 * The Class HBaseMapper.
 */
public class HBaseMapper extends TableMapper<Text, Text> {

    /** The Constant LOG. */
    private static final Log LOG = LogFactory.getLog(HBaseMapper.class);

    /** The fields. */
    private Set<String> fields;

    /** The collection name. */
    private String collectionName;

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
        // Flushes rows still waiting after the last map call; without this, up to flushVolumes
        // minus one rows per task would never reach Solr.
        super.cleanup(context);
        if (cacheDoc.size() > 0) {
            try {
                LOG.info("Flush to Solr on cleanup stage " + new Date().toString());
                indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
                // Clearing happens only once the update returned, so a failure leaves the batch as
                // it was.
                cacheDoc.clear();
            } catch (Exception e) {
                LOG.error(e.getMessage());
                // Rethrowing as IOException fails the task, making a lost final batch visible.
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
        String zkHosts = conf.get("solr.zookeeper");
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value, so a bad
        // configuration fails setup before any row is mapped.
        int zkCliTimeout = Integer.valueOf(conf.get("solr.zookeeper.client.timeout"));
        int zkConnTimeout = Integer.valueOf(conf.get("solr.zookeeper.connect.timeout"));
        this.collectionName = conf.get("solr.index.collectionName");
        this.flushVolumes = Integer.valueOf(conf.get("solr.index.flush.volumes"));
        // A set, so duplicate names in the comma list collapse; its size is the number of distinct
        // columns every row must supply in map.
        this.fields = new HashSet<String>(Arrays.asList(conf.get("solr.index.fieldNames").split(",")));
        // Created in setup because map and cleanup both dereference it.
        this.cacheDoc = new ArrayList<List<FieldValue>>();

        // Only the exact string OVERRIDE gives whole-value writes; anything else gives atomic set
        // operations, and a missing key throws on equals.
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
     * org.apache.hadoop.hbase.mapreduce.TableMapper#map(org.apache.hadoop.hbase
     * .io.ImmutableBytesWritable, org.apache.hadoop.hbase.client.Result,
     * org.apache.hadoop.mapreduce.Mapper.Context)
     */
    @Override
    protected void map(ImmutableBytesWritable key, Result result, Context context) throws InterruptedException, IOException {
        List<FieldValue> rowData = new ArrayList<FieldValue>();
        try {
            String fieldName = "";
            String qualifier = "";
            // The row key always becomes the id field and sits first in rowData, which is why the
            // completeness check below subtracts one.
            rowData.add(new FieldValue("id", new String(result.getRow())));
            for (Cell cell : result.listCells()) {
                fieldName = new String(cell.getFamily());
                qualifier = new String(cell.getQualifier());
                // Family and qualifier are joined as family:qualifier and encoded before lookup;
                // cells whose encoded name is not in fields are dropped.
                fieldName = Field.encodeHBaseFieldName(fieldName + ":" + qualifier);
                if (fields.contains(fieldName)) {
                    rowData.add(new FieldValue(fieldName, new String(cell.getValue())));
                }
            }

            // every configured field must be present besides the row id
            if (rowData.size() - 1 != fields.size()) {
                // With fields {a, b, c} and a row holding only a and b, rowData has three entries,
                // 3 minus 1 is 2, not 3, so the row throws and the task fails.
                throw new Exception("Bad line exception");
            }

            // The row is added before the size check, so the row that brings the batch to
            // flushVolumes goes out in that flush.
            cacheDoc.add(rowData);

            if (cacheDoc.size() >= flushVolumes) {
                LOG.info("Flush to Solr " + new Date().toString());
                indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
                cacheDoc.clear();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            // Any decoding, missing-column or Solr error fails the task instead of skipping the
            // row.
            throw new IOException(e);
        }
    }
}
