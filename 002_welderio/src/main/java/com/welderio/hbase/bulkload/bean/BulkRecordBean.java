/*
 * Records where the input file of a named job lives and whether the table is pre-split. It is a
 * plain mutable holder; fields stay null or false until set.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkFile;

public class BulkRecordBean {

    private String jobName;
    /**
     * Stays null until set; the bean does not derive it from filePath.
     */
    private BulkFile.BulkFileLocation fileLocation;

    private String filePath;
    private boolean preSplit;



    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public BulkFile.BulkFileLocation getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(BulkFile.BulkFileLocation fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isPreSplit() {
        return preSplit;
    }

    public void setPreSplit(boolean preSplit) {
        this.preSplit = preSplit;
    }
}
