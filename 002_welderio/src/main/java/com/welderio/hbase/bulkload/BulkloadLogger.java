/*
 * Keeps two kinds of plain-text files for bulk loads. One is an append-only info file with one
 * comma-separated line per started job. The others are per-job error logs, in a folder named after
 * the job, with one file per failing stage. The invoker writes both; the observer reads them back
 * and treats a present error file as a failed stage and an absent one as no error.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkRecordBean;
import com.welderio.hbase.bulkload.domain.BulkFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 將作業資訊寫入指定資料夾；錯誤訊息依檔案/表格/計算階段分別寫入以作業名稱命名的目錄，只有出錯時才會生成
 */
public class BulkloadLogger {

    public static final String BK_LOG_FILE_NAME = "BK_File_Log.txt";
    public static final String BK_LOG_TABLE_NAME = "BK_Table_Log.txt";
    public static final String BK_LOG_DRIVER_NAME = "BK_Driver_Log.txt";

    private static final String BK_INFO_FILE = "BK_Info.txt";
    
	public static void addBulkInfoToFile(String infoFilePath , String jobName , BulkFile.BulkFileLocation bulkFileLocation , 
			String filePath , boolean preSplit){
		
		// Line format is job,location,path,preSplit, for example "job1,LOCAL,/data/a.csv,true".
		// getBulkInfosFromFile splits on commas, so these fields are read back by position.
		String info = jobName + "," + bulkFileLocation.toString() + "," + filePath + "," + preSplit;
		File infoFile = new File(infoFilePath, BK_INFO_FILE);
		try {
			if (!infoFile.exists()) {
				infoFile.createNewFile();
			}
			// Opened in append mode, so earlier job records are kept. I/O errors are only printed
			// and the caller carries on.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(infoFile, true)));
			out.println(info);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static List<BulkRecordBean> getBulkInfosFromFile(String filePath , int selectCount){
		
		List<BulkRecordBean> tempList = new ArrayList<BulkRecordBean>();
		List<BulkRecordBean> results = new ArrayList<BulkRecordBean>();
		BulkRecordBean record = null;
		String[] result = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(filePath, BK_INFO_FILE)));
			try {
				String line = null;
				while ((line = br.readLine()) != null) {
					record = new BulkRecordBean();
					result = line.split(",");
					record.setJobName(result[0]);
					// Any location text other than HDFS is read back as LOCAL.
					if(result[1].equals(BulkFile.BulkFileLocation.HDFS.toString()))
						record.setFileLocation(BulkFile.BulkFileLocation.HDFS);
					else
						record.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
					record.setFilePath(result[2]);
					record.setPreSplit(Boolean.parseBoolean(result[3]));
					tempList.add(record);
				}
			} finally {
				br.close();
			}
			
			// Keeps the newest selectCount lines; for example, 5 records with selectCount 3 gives
			// records 3 to 5. If the info file cannot be read, the error is printed and an empty
			// list is returned.
			if(tempList.size() > selectCount){
				results = tempList.subList(tempList.size() - selectCount, tempList.size());
			}
			else{
				results = tempList;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return results;
	}
	
	public static void writeLogToFile(String logFilePath, String jobName, Exception e) {
		
		File logFolder = new File(logFilePath, jobName);
		if (!logFolder.exists()) {
			logFolder.mkdir();
		}
		
		// The exception type picks the stage file; any other type creates the folder but writes
		// nothing.
		if (e instanceof Bulkloader.HareBulkloadFileException) {
			writeToFile(logFolder, BK_LOG_FILE_NAME, e.getMessage());
		}
		else if (e instanceof Bulkloader.HareBulkloadCreateTableException) {
			writeToFile(logFolder, BK_LOG_TABLE_NAME, e.getMessage());
		}
		else if (e instanceof JobDriver.HareMRDriverException) {
			writeToFile(logFolder, BK_LOG_DRIVER_NAME, e.getMessage());
		}
	}

	private static void writeToFile(File logFolder, String fileName, String log) {
		
		File logFile = new File(logFolder ,fileName);
		try {
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// Opened without append, so each write replaces the file and only the latest message
			// of that stage is kept.
			FileOutputStream fos = new FileOutputStream(logFile);
			fos.write(log.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readLogFromFile(String logFilePath, String jobName , String fileName) {
		String message = null;
		

		try {
			File logFile = new File(new File(logFilePath, jobName) ,fileName);
			// The observer treats a null return (no file) as no error for that stage. Otherwise
			// every line comes back with a trailing newline.
			if(!logFile.exists()) return message;
			BufferedReader br = new BufferedReader(new FileReader(logFile));
			String temp = "";
			String line = null;
			while ((line = br.readLine()) != null) {
				temp += line;
				temp += "\n";
			}
			br.close();
			message = temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
}
