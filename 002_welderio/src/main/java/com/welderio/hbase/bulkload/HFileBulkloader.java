/*
 * Bulkloader variant that hands the connection and delivery to an HFileDriver, which writes HFiles
 * and then loads them into the table.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public class HFileBulkloader extends Bulkloader {

    public HFileBulkloader(final Connection connection, final BulkloadDelivery bulkDelivery) {
        super(connection,bulkDelivery,new HFileDriver());
    }

    @Override
    protected void doMapReduce() throws JobDriver.HareMRDriverException {
        driver.triggerBulkload(connection,bulkDelivery);
    }

}
