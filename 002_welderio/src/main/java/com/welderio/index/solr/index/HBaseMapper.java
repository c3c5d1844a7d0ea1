/*
 * A TableMapper that turns each HBase row into a Solr document: the row key as id, plus every cell
 * whose encoded family:qualifier name is in the configured field set. It reads the same
 * configuration keys as the text-file mapper and buffers rows, flushing each full batch in map and
 * the remainder in cleanup. Rows that lack any configured field are rejected. Nothing is written
 * to the context.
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
import org.apache.hadoop.mapreduce.Mapper;

/**
 *
 * 将HBase行数据以list方式缓存并写入Solr索引
 */

public class HBaseMapper extends TableMapper<Text, Text> {

	private static final Log LOG = LogFactory.getLog(HBaseMapper.class);
	
	/**
	 * A set gives constant-time lookups per cell and collapses duplicate names, so "cf:a,cf:a"
	 * counts as one field in the size check in map.
	 */
	private Set<String> fields;
	private String collectionName;
	private int flushVolumes;
	private IIndexDataHandler indexDataHandler;
	private AbstractValueBuildStrategy valueBuilder;
    /**
     * Rows waiting to be sent; flushed at flushVolumes and again in cleanup.
     */
    private List<List<FieldValue>> cacheDoc;
    
	@Override
	protected void cleanup(
			Mapper<ImmutableBytesWritable, Result, Text, Text>.Context context)
			throws IOException, InterruptedException {
		super.cleanup(context);
		
		// Flushes the final partial batch that map did not reach the threshold for.
		if(cacheDoc.size() > 0) {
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
	protected void setup(
			Mapper<ImmutableBytesWritable, Result, Text, Text>.Context context)
			throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();

		String zkHosts = conf.get("solr.zookeeper");
        int zkCliTimeout = Integer.valueOf(conf.get("solr.zookeeper.client.timeout"));
        int zkConnTimeout = Integer.valueOf(conf.get("solr.zookeeper.connect.timeout"));
        this.collectionName = conf.get("solr.index.collectionName");
        this.flushVolumes = Integer.valueOf(conf.get("solr.index.flush.volumes"));
        this.fields = new HashSet<String>(Arrays.asList(conf.get("solr.index.fieldNames").split(",")));
        
    	this.cacheDoc = new ArrayList<List<FieldValue>>();
        //OVERRIDE时全部覆盖，否则使用原子更新
        if (conf.get("solr.operation.format").equals("OVERRIDE"))  {
        	this.valueBuilder = new OverrideAllValueStrategy();
        }else {
        	this.valueBuilder = new AtomicUpdateValueStrategy();
        }
        try {
        	
            IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(zkHosts, zkCliTimeout, zkConnTimeout);
        	indexDataHandler = new IndexDataHandler(indexConnection);
        }catch(Exception e){
        	LOG.error(e.getMessage());
            throw new IOException(e);
        }
	}
	
    @Override
    protected void map(ImmutableBytesWritable key, Result result,Context context) throws InterruptedException, IOException {
        List<FieldValue> rowData = new ArrayList<FieldValue>();
        String fieldFamily;
        String fieldQualifier;
        String fieldName;
        String fieldValue;
        try{
            //first add rowKey as id
            rowData.add(new FieldValue("id", new String(result.getRow())));
            for(Cell cell : result.listCells()){
            	fieldFamily = new String(cell.getFamily());
            	fieldQualifier = new String(cell.getQualifier());
            	// Cell names are encoded the same way the configured field names are, so the set
            	// lookup compares encoded forms; SchemaService decodes them again on read.
            	fieldName = Field.encodeHBaseFieldName(fieldFamily + ":" + fieldQualifier);
            	if(fields.contains(fieldName)){
                	fieldValue = new String(cell.getValue());
                	rowData.add(new FieldValue(fieldName, fieldValue));      		
            	}
            }

            // Subtracting 1 discounts id. With fields {cf:a, cf:b} and a row holding only cf:a,
            // the result is 2 - 1 = 1, which is not 2, so the row fails and the task fails with an
            // IOException.
            if((rowData.size() - 1) != fields.size()){
                throw new Exception("Bad line exception");
            }

    		//一条数据添加到内存对象中去
            cacheDoc.add(rowData);
            
            //如果内存满了 就通过SolrJ插入到solr中去
            if(cacheDoc.size() >= flushVolumes){
            	LOG.info("Flush to Solr " + new Date().toString());
            	// The buffer is cleared only after the update succeeds.
            	indexDataHandler.updateIndexBySolrJ(collectionName, cacheDoc, valueBuilder);
            	cacheDoc.clear();
            } 
        }catch (Exception e){
        	LOG.error(e.getMessage());
            throw new IOException(e);
        }
    }
}
