/*
 * Concrete BulkFile used for every file type; it only forwards its arguments, reordered to the
 * parent constructor's parameter order.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;

public class BulkFileText extends BulkFile {

	public BulkFileText(Connection connection, BulkFileLocation fileLocation,
			String filePath, String outputFolder, String separator,
			BulkFileType fileType, boolean existHeader) {
		super(connection, fileLocation, filePath, outputFolder, existHeader,
				separator, fileType);
	}

}
