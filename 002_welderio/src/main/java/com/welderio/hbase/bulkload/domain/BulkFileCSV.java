package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;

/**
 * CSV Import Technical Class. See {@link BulkFile}.
 */
public class BulkFileCSV extends BulkFile {

	public final static BulkFile.BulkFileType FILETYPE = BulkFile.BulkFileType.CSV;
	
	public BulkFileCSV(Connection conn, BulkFileLocation fileLocation, String filePath, String outputFolder, String separator, boolean existHeader) {
		super(conn, fileLocation, filePath, outputFolder, existHeader, separator, FILETYPE);
	}

	/**
	 * Strips the first and last character (the enclosing quotes) of each cell.
	 */
	public String[] purify(String[] rowData) {
		String[] results = new String[rowData.length];
		int index = 0;
		for (String cell : rowData) {
			// Every cell must have at least two characters; a shorter one throws, and unquoted
			// cells lose their real first and last characters, e.g. "abc" becomes "b".
			results[index] = cell.substring(1, cell.length() - 1);
			index++;
		}
		
		return results;
	}

}
