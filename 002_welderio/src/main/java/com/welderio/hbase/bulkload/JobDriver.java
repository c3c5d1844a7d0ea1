/*
 * Base for the bulk-load drivers: it defines the configuration keys that drivers set and
 * CsvBulkloadMapper reads, and builds the job Configuration from a Connection and a
 * BulkloadDelivery. Subclasses implement triggerBulkload and call createConfiguration first. That
 * way the separator, timestamp, bad-line switch, key rule, columns JSON, first family and temp
 * path are all in place before the job is built.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

public abstract class JobDriver {

    public static final String BULK_SEPARATOR = "hare.bulk.separator";
    public static final String BULK_TIMESTAMP = "hare.bulk.ts";
    public static final String BULK_SKIP_BAD_LINE = "hare.bulk.skip.bad.line";
    public static final String BULK_KEYDESIGN_RULE = "hare.bulk.keyDesign.rule";
    public static final String BULK_COLUMNS_JSON = "hare.bulk.bulkColumns.json";
    public static final String BULK_FIRST_FAMILY = "hare.bulk.first.family";
    public static final String BULK_LOG_TEMP_FILE_PATH = "hare.bulk.log.temp.filepath";
    public static final String BULK_LOG_DEFAULT_ROOT_PATH = "hare.bulk.log.default.rootpath";
    public static final String BULK_EXIST_HEADER = "hare.bulk.exist.header";
    /**
     * Default bad-line root under the name node, used when the properties resource gives no
     * bulkFileTempPath.
     */
    private static final String BULK_BADLINE_DEFAULT_PATH = "/tmp/.hare/bkload";

    public static void main(String[] args) {
    }

    /**
     * 觸發批次載入
     *
     * @param delivery 交付物 (BulkloadDelivery)
     * @param connection 連線物 (Connection)
     * @throws HareMRDriverException if something when server MapReduce and failed
     */
    public abstract void triggerBulkload(Connection connection, BulkloadDelivery delivery) throws HareMRDriverException;

    /**
     * BulkColumns轉成Json
     *
     * @param delivery 交付物 (BulkloadDelivery)
     */
    private String changeToJson(BulkloadDelivery delivery) {
        Gson gson = new Gson();
        // CsvBulkloadMapper.setup turns this JSON back into BulkColumns with Gson, so both sides
        // rely on the same class shape.
        return gson.toJson(delivery.getBulkColumns());
    }

    /**
     * 產生triggerBulkload所需的Configuration
     *
     * @param delivery 交付物 (BulkloadDelivery)
     * @param connection 連線物 (Connection)
     */
    protected Configuration createConfiguration(Connection connection, BulkloadDelivery delivery) throws Exception {
        Configuration conf = connection.getConfig();

        // The bad-line root is the name node host and port followed by bulkFileTempPath from the
        // classpath resource /property.property, or by the default path when the resource or
        // property is missing; a host part H with no property gives H/tmp/.hare/bkload.
        String fullBadlineRootPath;
        URL bkProperty = JobDriver.class.getResource("/property.property");
        if (bkProperty != null) {
            Properties prop = new Properties();
            prop.load(bkProperty.openStream());
            if (prop.getProperty("bulkFileTempPath") != null) {
                fullBadlineRootPath = connection.getNameNodeHostPort() + prop.getProperty("bulkFileTempPath");
            } else {
                fullBadlineRootPath = connection.getNameNodeHostPort() + BULK_BADLINE_DEFAULT_PATH;
            }
        } else {
            fullBadlineRootPath = connection.getNameNodeHostPort() + BULK_BADLINE_DEFAULT_PATH;
        }

        if (connection.getRegisterCoprocessorHdfsPath() == null) {
            throw new Exception("property: RegisterCoprocessorHdfsPath in Connection is null");
        } else {
            String[] temp = connection.getRegisterCoprocessorHdfsPath().split("hdfs://");
            File sourceJar = new File(temp[1]);
        }
        // The log root is a fixed path without the name node prefix, unlike the temp path below.
        conf.set(BULK_LOG_DEFAULT_ROOT_PATH, "/.hare/bkload");
        // The temp folder is per job name, e.g. root/temp/badline/load1 for job "load1 ", since
        // the name is trimmed.
        conf.set(BULK_LOG_TEMP_FILE_PATH, fullBadlineRootPath + "/temp/" + "badline" + "/" + delivery.getJobName().trim());
        conf.set(BULK_SEPARATOR, delivery.getBulkFile().getSeparator());
        conf.set(BULK_TIMESTAMP, String.valueOf(delivery.getTimestamp()));
        conf.set(BULK_SKIP_BAD_LINE, String.valueOf(delivery.isSkipBadLine()));
        conf.set(BULK_KEYDESIGN_RULE, delivery.getKeyDesignRule());
        conf.set(BULK_COLUMNS_JSON, changeToJson(delivery));
        conf.set(BULK_FIRST_FAMILY, delivery.getBulkTable().getFirstColumnFamilyName());
        conf.set(BULK_EXIST_HEADER, String.valueOf(delivery.getBulkFile().isExistHeader()));

        return conf;
    }

    public static class HareMRDriverException extends Exception {

        public HareMRDriverException(String err) {
            super(err);
        }
        private static final long serialVersionUID = 1L;
        public final int STEP = 3;

    }
}
