/*
 * Holds the settings of one bulkload request: the column layout, timestamp, bad-line policy,
 * bulkload type, jar paths, job name and whether an index job follows. It is a plain mutable
 * holder with getters and setters and no checks. Unset fields keep Java defaults: null for
 * objects, 0 for the timestamp and false for the flags.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;

import java.util.List;

public class BulkInfoBean {

    /* 是否要作index */
    private boolean doIndexJob = false;

    /**
     * Stays null until it is set; nothing here picks a type.
     */
    private BulkloadDelivery.BulkloadType bulkloadType;

    /* 欄位設定  */
    private List<BulkColumn> columns;
    /* Bulkload 時間戳記 */
    private long timestamp;
    /* 是否要略過壞行  */
    private boolean skipBadLine;

    /* jar路徑地方 */
    private String jarPath;
    /**
     * Kept apart from jarPath; presumably only read when doIndexJob is true, though nothing here
     * enforces that.
     */
    private String indexJarPath;

    /* JOB名稱 */
    private String jobName;


    public boolean isDoIndexJob() {
        return doIndexJob;
    }

    public void setDoIndexJob(boolean doIndexJob) {
        this.doIndexJob = doIndexJob;
    }

    /**
     * Returns the same list object given to setColumns, so changes made through either reference
     * show in the bean.
     */
    public List<BulkColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<BulkColumn> columns) {
        this.columns = columns;
    }

    /**
     * Reads 0 when never set; the bean applies no default time of its own.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSkipBadLine() {
        return skipBadLine;
    }

    public void setSkipBadLine(boolean skipBadLine) {
        this.skipBadLine = skipBadLine;
    }

    public BulkloadDelivery.BulkloadType getBulkloadType() {
        return bulkloadType;
    }

    public void setBulkloadType(BulkloadDelivery.BulkloadType bulkloadType) {
        this.bulkloadType = bulkloadType;
    }

    public String getJarPath() {
        return jarPath;
    }

    public void setJarPath(String jarPath) {
        this.jarPath = jarPath;
    }

    public String getIndexJarPath() {
        return indexJarPath;
    }

    public void setIndexJarPath(String indexJarPath) {
        this.indexJarPath = indexJarPath;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }
}
