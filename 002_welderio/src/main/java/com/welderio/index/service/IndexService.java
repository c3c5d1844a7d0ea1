/*
 * Answers row-level questions about a Solr collection and changes its indexed documents. It routes
 * single-row work through the index data handler and bulk loads through a MapReduce driver.
 * Lookups all use one pattern: a QueryParameter with a single "id EQ rowKey" condition, whose
 * SolrDocumentList is then inspected. Writes pick a value-build strategy: a full override for
 * create, and an atomic update for update and for every field deletion. The handler is built once
 * in the constructor and shared by all methods. deleteFields closes it when its scan reaches the
 * end of the data.
 */
package com.welderio.index.service;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.ApacheHttpHandlerFactory;
import com.welderio.index.handler.data.IIndexDataHandler;
import com.welderio.index.handler.data.bean.CreateIndexResponse;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.solr.index.AbstractValueBuildStrategy;
import com.welderio.index.solr.index.AtomicUpdateValueStrategy;
import com.welderio.index.solr.index.HareIndexStreamingCallback;
import com.welderio.index.solr.index.IndexMRDriver;
import com.welderio.index.solr.index.OverrideAllValueStrategy;
import com.welderio.index.solr.index.PoisonDoc;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class IndexService {

    /**
     * Created once from the connection and reused by every query and write; deleteFields may close
     * it.
     */
    private IIndexDataHandler indexHandler;
    /**
     * Kept so each MapReduce driver can be given the same index connection as the handler.
     */
    private IndexConnectionInfo indexConnection;

    public IndexService(IndexConnectionInfo indexConnection) {
        this.indexConnection = indexConnection;
        indexHandler = new ApacheHttpHandlerFactory(indexConnection).createIndexDataHandler();
    }

    /**
     * True only if some document with this id holds exactly two fields, id and _version_. For
     * example, {id, _version_} gives true, while {id, _version_, col1} gives false. No match also
     * gives false.
     */
    public boolean isRowOnlyExistId(String collectionName, String rowKey) throws Exception {
        boolean isRowOnlyExistId = false;
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);
        SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);
        for (int i = 0; i < doc.size(); i++) {
            Collection<String> fieldNames = doc.get(i).getFieldNames();
            if (fieldNames.size() == 2 && fieldNames.contains("id") && fieldNames.contains("_version_")) {
                isRowOnlyExistId = true;
                break;
            }
        }
        return isRowOnlyExistId;

    }

    /**
     * Flattens every matching document into one list of name/value pairs. The id and _version_
     * bookkeeping fields are skipped. Names go through Field.decodeHBaseFeildName, and values go
     * through String.valueOf, so a null value becomes the text "null".
     */
    public List<FieldValue> queryDoc(String collectionName, String rowKey) throws Exception {
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);
        List<FieldValue> fieldValue = new ArrayList<FieldValue>();
        SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);
        for (int i = 0; i < doc.size(); i++) {
            Collection<String> fieldNames = doc.get(i).getFieldNames();
            for (String fieldName : fieldNames) {
                if (fieldName.equals("id") || fieldName.equals("_version_")) {
                    continue;
                }
                FieldValue fv = new FieldValue();
                fv.setFieldName(Field.decodeHBaseFeildName(fieldName));
                fv.setValue(String.valueOf(doc.get(i).getFieldValue(fieldName)));
                fieldValue.add(fv);
            }
        }
        return fieldValue;
    }

    public IndexQueryResponse queryIndex(String collectionName, QueryParameter queryParameter) throws Exception {
        return indexHandler.query(collectionName, queryParameter);
    }

    /**
     * Any document whose id matches counts, including one that holds nothing but id and _version_.
     */
    public boolean isRowExist(String collectionName, String rowKey) throws Exception {
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("id", rowKey, QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);
        SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);

        return doc.size() > 0;

    }

    /**
     * Wraps the row in a one-element batch. The only difference from updateIndex is the strategy
     * passed, here OverrideAllValueStrategy.
     */
    public void createIndex(String collectionName, List<FieldValue> row) throws Exception {
        List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
        rows.add(row);
        indexHandler.updateIndexBySolrJ(collectionName, rows, new OverrideAllValueStrategy());
    }

    /**
     * Same single-row batch as createIndex, but built with AtomicUpdateValueStrategy.
     */
    public void updateIndex(String collectionName, List<FieldValue> row) throws Exception {
        List<List<FieldValue>> rows = new ArrayList<List<FieldValue>>();
        rows.add(row);
        indexHandler.updateIndexBySolrJ(collectionName, rows, new AtomicUpdateValueStrategy());
    }

    /**
     * @param filePath filePath must be the path of Solr server
     */
    public CreateIndexResponse createIndexViaSolrImport(String collectionName, List<Field> fields, String filePath) throws Exception {
        // Field names are joined by Schema.concatFields into the single string that importIndex
        // expects.
        String fieldNames = Schema.concatFields(fields);
        return indexHandler.importIndex(collectionName, fieldNames, filePath);
    }

    /**
     * Requires one key of field2position to be named "id". Without it, the method throws before
     * any driver is created, so no job starts. The map is otherwise passed through to the driver
     * unchanged.
     */
    public void updateIndexFromDiskViaMapReduce(Connection connection, String hdfsPath, String collectionName, String separator, Map<Field, Integer> field2position, String jarPath) throws Exception {
        boolean containIdField = false;
        Set<Field> fields = field2position.keySet();
        for (Field field : fields) {
            if (field.getName().equals("id")) {
                containIdField = true;
                break;
            }
        }
        if (!containIdField) {
            throw new Exception("Update document is missing mandatory uniqueKey field");
        }
        IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);
        driver.createIndexFromHDFS(hdfsPath, collectionName, separator, field2position);

    }

    public void updateIndexFromHBaseViaMapReduce(Connection connection, String collectionName, List<Field> fields, String jarPath, String jobName) throws ClassNotFoundException, IOException, InterruptedException {
        IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);
        // collectionName fills both of the driver's first two arguments.
        driver.updateIndexFromHBase(collectionName, collectionName, fields, jobName);
    }

    public void createIndexFromHBaseViaMapReduce(Connection connection, String collectionName, List<Field> fields, String jarPath, String jobName) throws ClassNotFoundException, IOException, InterruptedException {
        IndexMRDriver driver = new IndexMRDriver(connection, indexConnection, jarPath);

        // Same argument pattern as the update path, with collectionName used twice.
        driver.createIndexFromHBase(collectionName, collectionName, fields, jobName);
    }

    public void deleteIndex(String collectionName, String id) throws Exception {
        indexHandler.deleteRowIndex(collectionName, id);
    }

    public void deleteFieldByIndex(String collectionName, String id, Field field) throws Exception {
        // Removes a single field from one document through an atomic update.
        AbstractValueBuildStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
        indexHandler.deleteSingleIndexField(collectionName, id, field, atomicUpdateValueStrategy);
    }

    /**
     * Reads the document first and removes each field whose name contains wildCardField's name
     * anywhere, not only as a prefix. For example, "cf" matches "cf:column1" and also "xcf". Each
     * match costs one separate delete call.
     */
    public void deleteWildCardFieldByIndex(String collectionName, String id, Field wildCardField) throws Exception {
        AbstractValueBuildStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("id", id, QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);
        SolrDocumentList doc = indexHandler.queryDocument(collectionName, queryParameter);
        for (int i = 0; i < doc.size(); i++) {
            Collection<String> fieldNames = doc.get(i).getFieldNames();
            for (String fieldName : fieldNames) {
                if (fieldName.indexOf(wildCardField.getName()) != -1) {
                    indexHandler.deleteSingleIndexField(collectionName, id, new Field(fieldName), atomicUpdateValueStrategy);
                }
            }
        }
    }

    public void deleteFields(String collectionName, List<Field> fields) throws Exception {
        AtomicUpdateValueStrategy atomicUpdateValueStrategy = new AtomicUpdateValueStrategy();
        // Matches every document so the count and the paging below cover the whole collection.
        QueryParameter queryParameter = new QueryParameter("*");
        QueryCondition cond1 = new QueryCondition("*", "*", QueryCondition.Operator.EQ);
        queryParameter.pushPostOrderQueryElement(cond1);
        //search all docs
        long count = indexHandler.count(collectionName, queryParameter);
        // Page size. For a count of 1,200,000, pages start at 0, 500000 and 1000000, each asking
        // for up to 500000 rows.
        int range = 500000;
        for (int i = 0; i <= count; i += range) {
            queryParameter.setRows(range);
            queryParameter.setStart(i);
            BlockingQueue<SolrDocument> tmpQueue = new LinkedBlockingQueue<SolrDocument>();
            // The callback fills tmpQueue as documents stream in; i + range is passed as the end
            // of this page.
            HareIndexStreamingCallback callback = new HareIndexStreamingCallback(tmpQueue, i + range);
            indexHandler.streamingQuery(collectionName, queryParameter, callback);

            SolrDocument tmpDoc = null;
            List<Id> indexs = new ArrayList<Id>();
            // read until the poison doc marks the end of the stream
            do {
                tmpDoc = tmpQueue.take();
                // In a do-while, continue jumps to the loop condition, so an empty PoisonDoc still
                // ends the loop.
                if (tmpDoc.isEmpty()) {
                    continue;
                }
                boolean necessary2Update = false;
                //确定是否需要对该索引更新， 有必要更新时再加入更新队列
                for (Field field : fields) {
                    necessary2Update = necessary2Update || tmpDoc.containsKey(field.getName());
                    if (necessary2Update) {
                        break;
                    }
                }
                if (necessary2Update) {
                    // Only the id is kept; the id field is cast to String.
                    indexs.add(new Id((String) tmpDoc.getFieldValue("id")));
                }

            } while (!(tmpDoc instanceof PoisonDoc));
            if (!indexs.isEmpty()) {
                // One batched field deletion per page, covering every collected id at once.
                indexHandler.deleteMultiIndexField(collectionName, fields, indexs, atomicUpdateValueStrategy);
            }
            // Once the callback reports all data read, the shared handler is closed and paging
            // stops, even if the loop bound allows another page.
            if (callback.reachAllData()) {
                indexHandler.close();
                break;
            }
        }
    }

}
