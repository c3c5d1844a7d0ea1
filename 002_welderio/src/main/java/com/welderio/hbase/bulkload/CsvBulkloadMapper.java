/*
 * Turns each input text line into one HBase Put. The line is parsed as a single CSV record using
 * the separator from the job configuration, a RowKeyGenerator builds the row key from the fields,
 * and every other field becomes a cell. setup must run before map, because it loads the separator,
 * timestamp, columns and key design from the configuration that JobDriver.createConfiguration
 * writes. A line whose field count differs from the column count is a bad line. With skipping on,
 * it is saved to its own file under the temporary bad-line folder; otherwise the task fails.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;
import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CsvBulkloadMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

    private static final Log LOG = LogFactory.getLog(CsvBulkloadMapper.class);
    private ImmutableBytesWritable hKey = new ImmutableBytesWritable();
    private String separator;
    private byte[] firstFamily;
    /**
     * Timestamp shared by every cell this task writes; it falls back to the time setup ran if the
     * key is missing.
     */
    private long ts;
    private boolean skipBadLine;
    private RowKeyGenerator design;
    private BulkColumns bulkColumns;
    private String badLineTempFilePath;
    private boolean existHeader;
    /**
     * Count of records this mapper instance has seen, bad ones included. It is the number written
     * in front of a saved bad line, so it counts within one task, not within the input file.
     */
    private long lines = 0;

    @Override
    protected void setup(Context context) {
        // Any failure while reading the configuration, such as columns JSON that Gson cannot
        // parse, becomes a RuntimeException, so the task stops before any line is mapped.
        try {
            Configuration conf = context.getConfiguration();
            this.separator = conf.get(JobDriver.BULK_SEPARATOR);
            this.ts = conf.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis());
            this.skipBadLine = conf.getBoolean(JobDriver.BULK_SKIP_BAD_LINE, false);
            this.firstFamily = Bytes.toBytes(conf.get(JobDriver.BULK_FIRST_FAMILY));
            String bulkColumnsJson = conf.get(JobDriver.BULK_COLUMNS_JSON);
            Gson gson = new Gson();
            this.bulkColumns = gson.fromJson(bulkColumnsJson, BulkColumns.class);
            this.design = new RowKeyGenerator(this.bulkColumns, conf.get(JobDriver.BULK_KEYDESIGN_RULE));
            this.badLineTempFilePath = conf.get(JobDriver.BULK_LOG_TEMP_FILE_PATH);
            this.existHeader = conf.getBoolean(JobDriver.BULK_EXIST_HEADER, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
        KeyValue kv = null;
        lines++;
        // Only the first character of the configured separator is used, with double quote as the
        // quote character.
        int separatorChar = this.separator.toCharArray()[0];
        CsvPreference csvPreference = new CsvPreference.Builder('"', separatorChar, "\n").build();
        // A line ending in the separator gets a trailing space, so its final field is read as one
        // space; for example "a,b," becomes "a,b, " and parses to three fields.
        if (value.toString().endsWith(this.separator)) {
            value = new Text(value + " ");
        }
        StringReader reader = new StringReader(value.toString());
        CsvListReader csvReader = new CsvListReader(reader, csvPreference);
        List<String> readList = csvReader.read();
        // read() returns null for empty input, which gives no fields and so a bad line below.
        String[] dataFields = readList == null ? new String[0] : readList.toArray(new String[0]);
        // The reader returns null for empty columns; these become empty strings so every field can
        // be written as bytes.
        String[] fields = new String[dataFields.length];
        for (int i = 0; i < dataFields.length; i++) {
            if (dataFields[i] != null) {
                fields[i] = dataFields[i];
            } else {
                fields[i] = "";
            }
        }

        try {
            LOG.info("[BK_TESTING]" + "fields:" + fields);
            LOG.info("[BK_TESTING]" + "fields.length:" + fields.length + " bulkColumns Size:" + this.bulkColumns.size());
            LOG.info("[BK_TESTING]" + "this.bulkColumns.size():" + this.bulkColumns.size());
            // Field count must equal column count exactly; with three columns, a line of two or
            // four fields goes to the bad-line branch.
            if (fields.length == this.bulkColumns.size()) {
                this.hKey = new ImmutableBytesWritable(this.design.getRowKey(fields, this.bulkColumns).getBytes());
                LOG.info("[BK_TESTING]" + "hKey:" + this.hKey);
                Put put = new Put(this.hKey.copyBytes());
                LOG.info("[BK_TESTING]" + "put:" + put);
                for (int i = 0; i < fields.length; i++) {
                    // The row key field is already in the key, so it is not stored again as a
                    // cell.
                    if (this.design.getRowKeyIndex() != i) {
                        String fieldValue = fields[i];
                        if (fieldValue == null) {
                            fieldValue = "";
                        }
                        LOG.info("[BK_TESTING]" + "this.design.getRowKeyIndex():" + this.design.getRowKeyIndex());
                        BulkColumn column = this.bulkColumns.getColumnByIndex(i);
                        LOG.info("[BK_TESTING]" + "column:" + column.getName());
                        LOG.info("[BK_TESTING]" + "column.isExistFamily()?column.getColumnFamily():this.firstFamily:" + (column.isExistFamily() ? column.getColumnFamily() : this.firstFamily));
                        LOG.info("[BK_TESTING]" + "column.isExistFamily()?column.getQualifier():column.getColumnFamily():" + (column.isExistFamily() ? column.getQualifier() : column.getColumnFamily()));
                        LOG.info("[BK_TESTING]" + "fields[" + i + "]:" + fieldValue);
                        // A column with its own family is stored as family:qualifier; otherwise
                        // the table's first family is used and the column's family value serves as
                        // the qualifier. Values are encoded with the platform default charset.
                        kv = new KeyValue(this.hKey.get(), column.isExistFamily() ? column.getColumnFamily() : this.firstFamily, column.isExistFamily() ? column.getQualifier() : column.getColumnFamily(), this.ts, KeyValue.Type.Put, fieldValue.getBytes());
                        LOG.info("[BK_TESTING]" + "kv:" + kv);
                        put.add(kv);
                    }
                }
                context.write(this.hKey, put);
            } else {
                throw new BulkColumns.BadLineException("Badline data : " + value.toString());
            }
        } catch (BulkColumns.BadLineException e) {
            if (this.skipBadLine) {
                FileSystem hdfs = FileSystem.get(context.getConfiguration());
                // One file per bad line, named by the input file and byte offset, so lines from
                // different files and splits do not overwrite each other.
                Path badlineFile = new Path(this.badLineTempFilePath + "/" + ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() + ".txt");
                // The file holds the record count, four spaces and the raw line, e.g. "7    a,b"
                // for the seventh record this task read.
                byte[] byt = (lines + "    " + value.toString()).getBytes();
                FSDataOutputStream fsOutStream = hdfs.create(badlineFile);
                fsOutStream.write(byt);
                fsOutStream.close();
            } else {
                // Without skipping, the bad line becomes an IOException and fails the map task.
                throw new IOException(e);
            }
        } finally {
            csvReader.close();
        }

    }

}
