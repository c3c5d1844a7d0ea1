/*
 * Collects the progress of one bulkload run as text in three stages: the input file check, the
 * region split, and the MapReduce job with its id, state, tracker link and map and reduce
 * progress. Start and finish times wrap the whole run. Every field is a String, so times and
 * progress are kept exactly as the caller formats them, with no parsing or ordering checks. Each
 * stage has its own status and error message, so a caller can tell which stage failed. All fields
 * are null until set.
 */
package com.welderio.hbase.bulkload.bean;

public class BulkloadStatus {

    private String jobName;
    /**
     * Stored as text, so the bean cannot compare or order the start and finish times.
     */
    private String startTime;
    private String finishTime;

    /**
     * Status and message for the input file stage; the message is expected only when that stage
     * fails, though nothing enforces it.
     */
    private String fileStatus;
    private String fileErrMessage;

    /**
     * Status and message for the region split stage, kept separate from the file and job errors.
     */
    private String splitStatus;
    private String splitErrMessage;

    /**
     * The id, state and tracker link belong to the MapReduce job and are filled in once it has
     * been submitted.
     */
    private String jobId;
    private String jobStatus;
    private String trackerLink;
    private String jobErrMessage;

    /**
     * Progress is stored as text, such as a percentage string, rather than as a number.
     */
    private String mapProgress;
    private String reduceProgress;


    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getTrackerLink() {
        return trackerLink;
    }

    public void setTrackerLink(String trackerLink) {
        this.trackerLink = trackerLink;
    }

    public String getMapProgress() {
        return mapProgress;
    }

    public void setMapProgress(String mapProgress) {
        this.mapProgress = mapProgress;
    }

    public String getReduceProgress() {
        return reduceProgress;
    }

    public void setReduceProgress(String reduceProgress) {
        this.reduceProgress = reduceProgress;
    }

    public String getJobErrMessage() {
        return jobErrMessage;
    }

    public void setJobErrMessage(String jobErrMessage) {
        this.jobErrMessage = jobErrMessage;
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getSplitStatus() {
        return splitStatus;
    }

    public void setSplitStatus(String splitStatus) {
        this.splitStatus = splitStatus;
    }

    public String getFileErrMessage() {
        return fileErrMessage;
    }

    public void setFileErrMessage(String fileErrMessage) {
        this.fileErrMessage = fileErrMessage;
    }

    public String getSplitErrMessage() {
        return splitErrMessage;
    }

    public void setSplitErrMessage(String splitErrMessage) {
        this.splitErrMessage = splitErrMessage;
    }
}
