/*
 * Holds a bulkload job's input file settings with no logic of its own: each setter stores its
 * argument as given and each getter returns it, with no checks, so a field never set stays null
 * and existHeader stays false.
 */
package com.welderio.hbase.bulkload.bean;

import com.welderio.hbase.bulkload.domain.BulkFile;

/**
 * Input file settings of a bulkload job, and where its bad lines, logs and job records are
 * written.
 */
public class FileInfoBean {

    /**
     * CSV or NORMAL_TEXT in the jobs shown; it is read together with separator.
     */
    private BulkFile.BulkFileType fileType;
    private BulkFile.BulkFileLocation fileLocation;
    /**
     * A local or HDFS path, chosen by fileLocation; a folder may also be given, and its files are
     * then loaded together.
     */
    private String filePath;
    /* HFile 輸出資料夾，空白時依時間產生 */
    private String outputFolder;
    /**
     * The field delimiter of each line, such as "," for CSV or "|" for plain text.
     */
    private String separator;
    /**
     * When true, the first line is taken as a header and is not loaded as a row.
     */
    private boolean existHeader;
    /* 壞行結果檔 (HDFS) */
    private String bkResultFilePath;
    /* 錯誤訊息與作業資訊的本機資料夾 */
    private String logFilePath;
    private String infoFilePath;

    public BulkFile.BulkFileType getFileType() {
        return fileType;
    }

    public void setFileType(BulkFile.BulkFileType fileType) {
        this.fileType = fileType;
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

    public String getOutputFolder() {
        return outputFolder;
    }

    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public boolean isExistHeader() {
        return existHeader;
    }

    public void setExistHeader(boolean existHeader) {
        this.existHeader = existHeader;
    }

    public String getBkResultFilePath() {
        return bkResultFilePath;
    }

    public void setBkResultFilePath(String bkResultFilePath) {
        this.bkResultFilePath = bkResultFilePath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getInfoFilePath() {
        return infoFilePath;
    }

    public void setInfoFilePath(String infoFilePath) {
        this.infoFilePath = infoFilePath;
    }
}
