/*
 * Describes a bulk-load input file: where it is, its separator, its header flag and its format,
 * which selects the mapper class. upload2HDFS copies a local file or folder into a fixed HDFS
 * folder, and writeDataForNoHeader writes header-free copies. Each of these steps repoints
 * filePath, so later steps and jobs read the newest location. Both read conf, which must first be
 * supplied through setConf. createOutputFolder fills in a default HFile output folder when none
 * was given.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbase.bulkload.Bulkloader;
import com.welderio.hbase.bulkload.CsvBulkloadMapper;
import com.welderio.hbase.bulkload.TxtBulkloadMapper;
import com.welderio.hbaseclient.core.Connection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public abstract class BulkFile {
	public static enum BulkFileLocation {
		HDFS, LOCAL
	};

	/**
	 * CSV makes getFileTypeMapperClass return CsvBulkloadMapper; any other value returns
	 * TxtBulkloadMapper.
	 */
	public static enum BulkFileType {
		CSV, NORMAL_TEXT
	};

	public static class HareBulkloadSplitFileException extends
			Bulkloader.HareBulkloadCreateTableException {
		private static final long serialVersionUID = 1L;

		public HareBulkloadSplitFileException(String err) {
			super(err);
		}
	}

	/**
	 * Uploaded inputs are placed under the first folder. Default HFile output folder names are
	 * built under the second.
	 */
	protected static final String BULK_FILE_FOLDER = "/hare-bulkload/";
	protected static final String HFILE_FILE_FOLDER = "/hare-hfile/";

	protected BulkFileLocation fileLocation;
	protected Configuration conf;
	protected String outputFolder;
	protected String filePath;
	private String separator;
	private BulkFileType fileType;
	private Connection connection;
	protected boolean existHeader;

	public BulkFile(Connection connection, BulkFileLocation fileLocation,
			String filePath, String outputFolder, boolean existHeader,
			String separator, BulkFileType fileType) {
		this.fileLocation = fileLocation;
		this.filePath = filePath;
		this.outputFolder = outputFolder;
		this.existHeader = existHeader;
		this.separator = separator;
		this.connection = connection;
		this.fileType = fileType;
	}

	/**
	 * 建立一個BulkFile物件
	 * 
	 * @param connection
	 * @param fileType
	 * @param fileLocation
	 * @param filePath
	 * @param outputFolder
	 * @param existHeader
	 * @param separator
	 * @return
	 */
	public static BulkFile createBulkFile(Connection connection,
			BulkFileType fileType, BulkFileLocation fileLocation,
			String filePath, String outputFolder, boolean existHeader,
			String separator) {
		// Every file type yields a BulkFileText. Its constructor takes separator before fileType
		// and existHeader last, unlike this method's own parameter order.
		return new BulkFileText(connection, fileLocation, filePath,
				outputFolder, separator, fileType, existHeader);
	}

	/**
	 * upload File To HDFS
	 * 
	 * @throws IOException
	 */
	public void upload2HDFS() throws IOException {

		// conf must already be set through setConf. The name node address from the connection
		// becomes the default file system for this upload.
		conf.set("fs.default.name", connection.getNameNodeHostPort());
		FileSystem fs = FileSystem.get(conf);

		Path src = new Path(this.filePath);
		File local = new File(this.filePath);

		if (!local.exists()) {
			throw new FileNotFoundException("File not found: " + this.filePath);
		}

		// A marker file is written before the copy and deleted after it. isUploadFinish can then
		// tell a finished upload (target present, marker gone) from one still running or
		// interrupted.
		Path temp = new Path(BULK_FILE_FOLDER + src.getName() + ".temp");
		byte[] content = ("HareBulkLoad temp file for " + src.getName())
				.getBytes();
		FSDataOutputStream outputStream = fs.create(temp);
		outputStream.write(content, 0, content.length);
		outputStream.close();

		// A folder target that already exists is deleted and then copied with overwrite. A single
		// file uses the plain copy, which keeps the local source.
		if (local.isDirectory()) {
			Path dst = new Path(BULK_FILE_FOLDER + src.getName());
			if (fs.exists(dst)) {
				fs.delete(dst, true);
			}
			fs.copyFromLocalFile(false, true, src, dst);
		} else {
			Path dst = new Path(BULK_FILE_FOLDER + src.getName());
			fs.copyFromLocalFile(src, dst);
		}
		fs.delete(temp, false);
		// From here on, filePath names the HDFS copy; for example, /data/in.csv becomes
		// /hare-bulkload/in.csv.
		this.filePath = BULK_FILE_FOLDER + src.getName();
	}

	/**
	 * Writes header-free copies with a .blk suffix and repoints filePath at them. A folder d
	 * becomes a sibling folder d_blk holding one f.blk per entry f, and a single file f becomes
	 * f.blk beside it.
	 */
	public void writeDataForNoHeader() throws IOException {
		Path hdfsSourceFilePath = new Path(this.filePath);
		FileSystem fs = FileSystem.get(conf);

		if (fs.isDirectory(hdfsSourceFilePath)) {
			Path tempFolderName = new Path(hdfsSourceFilePath.getParent()
					.toString(), hdfsSourceFilePath.getName() + "_blk");
			// An earlier d_blk folder is removed first, so that outputs left from a previous run
			// do not mix with the new ones.
			if (fs.exists(tempFolderName)) {
				fs.delete(tempFolderName, true);
			}
			fs.mkdirs(tempFolderName);
			for (FileStatus fileStatus : fs.listStatus(hdfsSourceFilePath)) {
				Path sourcePath = fileStatus.getPath();
				Path resultFilePathAndName = new Path(tempFolderName,
						sourcePath.getName() + ".blk");
				writeSkipHeaderSingleFile(fs, sourcePath, resultFilePathAndName);
			}
			this.filePath = tempFolderName.toString();
		} else {
			String sourceFileParent = hdfsSourceFilePath.getParent().toString();
			Path resultFilePathAndName = new Path(sourceFileParent,
					hdfsSourceFilePath.getName() + ".blk");
			this.filePath = writeSkipHeaderSingleFile(fs, hdfsSourceFilePath,
					resultFilePathAndName);
		}

		fs.close();
	}

	private String writeSkipHeaderSingleFile(FileSystem fs,
			Path hdfsSourceFilePath, Path resultFilePathAndName)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				fs.open(hdfsSourceFilePath)));
		OutputStream outputStream = fs.create(resultFilePathAndName, true);
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		String dataRecords;
		long line = 0;
		// Reads to the end of the stream; line 0, the header, is skipped and each later line is
		// written back with "\n", in the charset it was read with.
		while ((dataRecords = reader.readLine()) != null) {
			if (line > 0) {
				dataOutputStream.write((dataRecords + "\n").getBytes());
			}
			line++;
		}
		return resultFilePathAndName.toString();
	}

	/**
	 * Static, so it can be polled with only the original path and a Configuration. It checks the
	 * two names that upload2HDFS derives from the path's last component.
	 */
	public static boolean isUploadFinish(String filePath, Configuration conf)
			throws IOException {
		Path src = new Path(filePath);

		FileSystem fs = FileSystem.get(conf);

		if (fs.exists(new Path(BULK_FILE_FOLDER + src.getName()))
				&& !fs.exists(new Path(BULK_FILE_FOLDER + src.getName()
						+ ".temp"))) {
			return true;
		}

		return false;
	}

	public void createOutputFolder() {
		// A null or empty folder becomes /hare-hfile/ followed by the current time in
		// milliseconds, giving each run its own folder.
		if (this.outputFolder == null || this.outputFolder.equals("")) {
			this.outputFolder = HFILE_FILE_FOLDER
					+ new Date().getTime();
		}
		System.out.println(" this.outputFolder " + this.outputFolder);
	}

	public BulkFileLocation getFileLocation() {
		return this.fileLocation;
	}

	public String getOutputFolder() {
		return this.outputFolder;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	public String getSeparator() {
		return separator;
	}

	public boolean isExistHeader() {
		return existHeader;
	}

	public void setExistHeader(boolean existHeader) {
		this.existHeader = existHeader;
	}

	public BulkFileType getFileType() {
		return fileType;
	}

	public String getFileTypeMapperClass() {
		if (this.fileType.equals(BulkFile.BulkFileType.CSV)) {
			return CsvBulkloadMapper.class.getName();
		} else {
			return TxtBulkloadMapper.class.getName();
		}

	}
}
