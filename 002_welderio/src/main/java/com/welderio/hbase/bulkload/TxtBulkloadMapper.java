/*
 * Turns each delimited text line into one HBase Put keyed by a generated row key, and emits the
 * pair for a later bulkload step. setup must run first: it fills the separator, timestamp, default
 * family, column layout and row-key generator from the job configuration, and map reads only those
 * fields. Each line is split, checked against the configured column count, and each non-key field
 * becomes one cell. A line with the wrong field count is either saved to its own file under a
 * configured directory or turned into an IOException that fails the task, depending on the skip
 * flag.
 */
package com.welderio.hbase.bulkload;

import com.google.gson.Gson;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;
import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.io.IOException;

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

/**
 * 建構Hbase table cf跟qualifier的負責的Mapper的地方。
 */
public class TxtBulkloadMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

    private static final Log LOG = LogFactory.getLog(TxtBulkloadMapper.class);
    /**
     * Replaced with a fresh instance for every record in map, so the value written for one record
     * is not reused for the next.
     */
    private ImmutableBytesWritable hKey = new ImmutableBytesWritable();

    private String separator;
    private byte[] firstFamily;
    /**
     * Every cell of every record gets this same timestamp. When the job sets no timestamp, each
     * task uses its own setup time, so different tasks can stamp different values.
     */
    private long ts;
    private boolean skipBadLine;
    private RowKeyGenerator design;
    private BulkColumns bulkColumns;
    private String badLineTempFilePath;
    private boolean existHeader;

    /**
     * Counts records this task has seen, bad ones included, starting at 1 for the first. It
     * restarts per task, so it is a position within the split rather than within the whole input
     * file.
     */
    private long lines = 0;

    /**
     * Reads the job settings once per task; any failure fails the task.
     */
    @Override
    protected void setup(Context context) {
        try {
            Configuration conf = context.getConfiguration();
            this.separator = conf.get(JobDriver.BULK_SEPARATOR);
            this.ts = conf.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis());
            this.skipBadLine = conf.getBoolean(JobDriver.BULK_SKIP_BAD_LINE, false);
            // Family used for any column that has no family of its own; see the family and
            // qualifier choice in map.
            this.firstFamily = Bytes.toBytes(conf.get(JobDriver.BULK_FIRST_FAMILY));
            this.bulkColumns = new Gson().fromJson(conf.get(JobDriver.BULK_COLUMNS_JSON), BulkColumns.class);
            // The generator gets the same parsed columns that map checks against. It supplies both
            // the row key bytes and the one field index that map skips.
            this.design = new RowKeyGenerator(this.bulkColumns, conf.get(JobDriver.BULK_KEYDESIGN_RULE));
            this.badLineTempFilePath = conf.get(JobDriver.BULK_LOG_TEMP_FILE_PATH);
            this.existHeader = conf.getBoolean(JobDriver.BULK_EXIST_HEADER, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the row key from all fields, then adds one cell per remaining field in column order,
     * all under the same row and timestamp.
     */
    @Override
    protected void map(LongWritable key, Text value, Context context)
            throws IOException, InterruptedException {

        KeyValue kv = null;
        lines++;

        // The backslash escapes a one-character separator for the regex, e.g. "|" becomes "\\|".
        // The limit of -1 keeps trailing empty fields, so "a|b|" yields 3 fields, not 2.
        String[] fields = value.toString().split("\\" + this.separator, -1);

        try {
            /* 檢查欄位數是否合法 */
            LOG.info("[BK_TESTING]fields:" + fields);
            LOG.info("[BK_TESTING]fields.length:" + fields.length);
            LOG.info("[BK_TESTING]this.bulkColumns.size():" + this.bulkColumns.size());
            // For example, with 4 configured columns, the line "a|b|c" gives 3 fields and is
            // treated as a bad line.
            if (fields.length != this.bulkColumns.size()) throw new BulkColumns.BadLineException("Badline data : " + value.toString());

            /* HBase KEY */
            hKey = new ImmutableBytesWritable(this.design.getRowKey(fields, this.bulkColumns).getBytes());
            LOG.info("[BK_TESTING]hKey:" + hKey);
            // The Put gets its own copy of the key bytes, separate from the array held by hKey.
            Put put = new Put(hKey.copyBytes());
            LOG.info("[BK_TESTING]put:" + put);

            /* 把拆解切割好的句子，丟到對應的CF->欄位(qualifier) */
            for (int i = 0; i < fields.length; i++) {
                // The row-key field is already in the row key, so no cell is written for it.
                if (this.design.getRowKeyIndex() == i) continue;

                LOG.info("[BK_TESTING]this.design.getRowKeyIndex():" + this.design.getRowKeyIndex());
                BulkColumn column = this.bulkColumns.getColumnByIndex(i);
                LOG.info("[BK_TESTING]column:" + column);
                LOG.info("[BK_TESTING]column.isExistFamily()?column.getColumnFamily():this.firstFamily:" + (column.isExistFamily() ? column.getColumnFamily() : this.firstFamily));
                LOG.info("[BK_TESTING]column.isExistFamily()?column.getQualifier():column.getColumnFamily():" + (column.isExistFamily() ? column.getQualifier() : column.getColumnFamily()));
                LOG.info("[BK_TESTING]fields[i]:" + fields[i]);
                // For a column with its own family, the cell is family:qualifier. Otherwise the
                // default family is used and the column's family value becomes the qualifier. For
                // example, a column whose family value is "name" with no family of its own lands
                // in firstFamily:name. Values are encoded with String.getBytes, which uses the
                // platform default charset.
                kv = new KeyValue(hKey.get(),
                                  column.isExistFamily() ? column.getColumnFamily() : this.firstFamily,
                                  column.isExistFamily() ? column.getQualifier() : column.getColumnFamily(),
                                  this.ts,
                                  KeyValue.Type.Put,
                                  fields[i].getBytes());
                LOG.info("[BK_TESTING]kv:" + kv);
                put.add(kv);
            }
            // One output per good line, carrying a Put with one cell per non-key field.
            context.write(hKey,put);
        } catch (BulkColumns.BadLineException e) {
            // When skipping, the bad line goes to its own file named after the input file and byte
            // offset, so each bad line becomes one small file and the job continues.
            if (this.skipBadLine) {

                // If the input file is data.txt and the line starts at byte offset 1024, the file
                // is <badLineTempFilePath>/data.txt_1024.txt.
                FileSystem hdfs = FileSystem.get(context.getConfiguration());

                /* .txt路徑 */
                Path badlineFile = new Path(this.badLineTempFilePath + "/" + ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() + ".txt");

                // File content is the per-task counter, four spaces, then the raw line. For
                // example, a third record "x|y" is written as "3    x|y".
                byte[] buff = (lines + "    " + value.toString()).getBytes();

                /* bulkload資料如果有問題，將文件寫入指定路徑 */
                FSDataOutputStream fsOutStream = hdfs.create(badlineFile);
                // FileSystem.create(Path) overwrites by default, so a retried task attempt
                // rewrites the same file rather than failing on it.
                fsOutStream.write(buff);
                fsOutStream.close();

            } else throw new IOException(e);
        }
    }
}
