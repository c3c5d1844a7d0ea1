/*
 * Describes the target HBase table: its name, column families, row-key design rule and
 * compression, plus pre-split settings. It is a mutable holder with getters and setters and no
 * validation. Unset fields are null or 0, and preSplit defaults to false.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;

public class TableInfoBean {

    private String tableName;
    /**
     * Kept by reference: getCfList returns the same list passed to setCfList.
     */
    private List<MetaColumnFamily> cfList;
    /**
     * A rule string in the bean's own format; the bean does not parse it.
     */
    private String keyDesignRule;
    /**
     * When false, the split algorithm, key bounds, region count and row-key range that follow are
     * still stored, but nothing here links them to the flag.
     */
    private boolean preSplit;
    private Compression.Algorithm compression;
    private BulkTable.PreSplitAlgo preSplitAlgo;
    private String startKey;
    private String endKey;
    /**
     * Reads 0 when unset; the setter accepts any int, including negative values.
     */
    private int regionCount;
    /**
     * Held as a single string, separate from the startKey and endKey fields; the bean does not
     * relate the two.
     */
    private String rowKeyRange;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<MetaColumnFamily> getCfList() {
        return cfList;
    }

    public void setCfList(List<MetaColumnFamily> cfList) {
        this.cfList = cfList;
    }

    public String getKeyDesignRule() {
        return keyDesignRule;
    }

    public void setKeyDesignRule(String keyDesignRule) {
        this.keyDesignRule = keyDesignRule;
    }

    public boolean isPreSplit() {
        return preSplit;
    }

    public void setPreSplit(boolean preSplit) {
        this.preSplit = preSplit;
    }

    public int getRegionCount() {
        return regionCount;
    }

    public void setRegionCount(int regionCount) {
        this.regionCount = regionCount;
    }

    public Compression.Algorithm getCompression() {
        return compression;
    }

    public void setCompression(Compression.Algorithm compression) {
        this.compression = compression;
    }

    public String getStartKey() {
        return startKey;
    }

    public void setStartKey(String startKey) {
        this.startKey = startKey;
    }

    public String getEndKey() {
        return endKey;
    }

    public void setEndKey(String endKey) {
        this.endKey = endKey;
    }

    public String getRowKeyRange() {
        return rowKeyRange;
    }

    public void setRowKeyRange(String rowKeyRange) {
        this.rowKeyRange = rowKeyRange;
    }

    public BulkTable.PreSplitAlgo getPreSplitAlgo() {
        return preSplitAlgo;
    }

    public void setPreSplitAlgo(BulkTable.PreSplitAlgo preSplitAlgo) {
        this.preSplitAlgo = preSplitAlgo;
    }
}
