/*
 * Turns each delimited text line into an HBase Put for a bulk-load MapReduce job. setup reads the
 * separator, timestamp, default family, column layout and row-key rule from the job configuration
 * before any map call. map then splits the line, checks its field count against the columns,
 * builds the row key, and adds one cell for each field other than the row-key field. A line with
 * the wrong field count either goes to its own HDFS file or fails the task. The line counter
 * persists across map calls within one task.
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
 * HBase bulk import mapper
 */
public class BulkloadMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

	final private static Log LOG = LogFactory.getLog(BulkloadMapper.class);
	/**
	 * Reassigned at the row-key step of every map call, so this initial instance is never written.
	 */
	private ImmutableBytesWritable hKey = new ImmutableBytesWritable();

	private String separator;
	private byte[] firstFamily;
	/**
	 * If no timestamp is configured, setup's current time is used, so every cell written by one
	 * task carries the same timestamp.
	 */
	private long ts;
	// skip bad line or break mapreduce when reading a bad line data.
	private boolean skipBadLine;
	private RowKeyGenerator design;
	private BulkColumns bulkColumns;
	private String badLineTempFilePath;
	private boolean existHeader;

	/**
	 * Incremented before parsing, so bad lines are counted too; its only use is as the prefix in
	 * bad-line files.
	 */
	private long lines = 0;

	/**
	 * Setup configuration, Execute only once
	 * @param context MapReduce Job Context
	 */
	protected void setup(Context context) {
		try {
			Configuration conf = context.getConfiguration();
			separator = conf.get(JobDriver.BULK_SEPARATOR);
			ts = conf.getLong(JobDriver.BULK_TIMESTAMP, System.currentTimeMillis());
			skipBadLine = conf.getBoolean(JobDriver.BULK_SKIP_BAD_LINE, false);
			firstFamily = Bytes.toBytes(conf.get(JobDriver.BULK_FIRST_FAMILY));
			// The column layout arrives as JSON in the configuration, and field positions in each
			// line are matched to columns by index.
			bulkColumns = new Gson().fromJson(conf.get(JobDriver.BULK_COLUMNS_JSON), BulkColumns.class);
			design = new RowKeyGenerator(bulkColumns, conf.get(JobDriver.BULK_KEYDESIGN_RULE));
			badLineTempFilePath = conf.get(JobDriver.BULK_LOG_TEMP_FILE_PATH);
			existHeader = conf.getBoolean(JobDriver.BULK_EXIST_HEADER, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parse one line of file to a hbase put object.
	 */
	protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		KeyValue kv = null;
		lines ++;
		// The separator is escaped with a backslash so a single regex metacharacter such as "|" or
		// "." splits literally; the limit -1 keeps trailing empty fields.
		String[] fields = value.toString().split("\\" + separator, -1);
		try {
			LOG.info("[BK_TESTING]fields:"+fields);
			LOG.info("[BK_TESTING]fields.length:"+fields.length);
			LOG.info("[BK_TESTING]this.bulkColumns.size():"+this.bulkColumns.size());
			// With four columns, "a|b|c" gives three fields and is rejected, while "a|b|c|" gives
			// four fields with an empty last field and passes.
			if (fields.length != this.bulkColumns.size()) {
				throw new BulkColumns.BadLineException("Badline data : " + value.toString());
			}
			this.hKey = new ImmutableBytesWritable(design.getRowKey(fields, bulkColumns).getBytes());
			LOG.info("[BK_TESTING]hKey:"+hKey);
			// copyBytes gives the Put its own row array, separate from the writable's backing
			// buffer.
			Put put = new Put(this.hKey.copyBytes());
			LOG.info("[BK_TESTING]put:"+put);
			for (int i = 0; i < fields.length; i ++) {
				// The row-key field is skipped so its value is not stored again as a cell.
				if (this.design.getRowKeyIndex() != i) {
					LOG.info("[BK_TESTING]this.design.getRowKeyIndex():"+this.design.getRowKeyIndex());
					BulkColumn column = bulkColumns.getColumnByIndex(i);
					LOG.info("[BK_TESTING]column:"+column);
					LOG.info("[BK_TESTING]column.isExistFamily()?column.getColumnFamily():this.firstFamily:"+(column.isExistFamily()? column.getColumnFamily() : this.firstFamily));
					LOG.info("[BK_TESTING]column.isExistFamily()?column.getQualifier():column.getColumnFamily():"+(column.isExistFamily()? column.getQualifier() : column.getColumnFamily()));
					LOG.info("[BK_TESTING]fields[i]:"+fields[i]);
					// A column with a family is stored as family:qualifier; otherwise the default
					// family is used with the column's family value as qualifier. Values are
					// encoded with the platform default charset.
					kv = new KeyValue(hKey.get(), 
									  column.isExistFamily()? column.getColumnFamily() : this.firstFamily, 
									  column.isExistFamily()? column.getQualifier() : column.getColumnFamily(), 
									  ts, KeyValue.Type.Put, fields[i].getBytes());
					LOG.info("[BK_TESTING]kv:"+kv);
					put.add(kv);
				}
			}
			
			context.write(hKey, put);
		} catch (BulkColumns.BadLineException e) {
			// With skipping on, each bad line is written to its own file named after its input
			// file and byte offset, prefixed with this mapper's running line count; otherwise the
			// task fails.
			if (skipBadLine) {
				FileSystem hdfs = FileSystem.get(context.getConfiguration());
				// For input "data.csv" at byte offset 1024, the file is "data.csv_1024.txt" under
				// the temp path.
				Path badlineFile = new Path(this.badLineTempFilePath + "/" + ((FileSplit) context.getInputSplit()).getPath().getName() + "_" + key.toString() + ".txt");
				byte [] byt = (lines + "    " + value.toString()).getBytes();
				FSDataOutputStream fsOutStream = hdfs.create(badlineFile);
				fsOutStream.write(byt);
				fsOutStream.close();
			} else {
				throw new IOException(e);
			}
		}
	}
}
