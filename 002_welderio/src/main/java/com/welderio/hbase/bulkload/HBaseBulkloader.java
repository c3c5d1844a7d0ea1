/*
 * Bulkloader variant that hands the connection and delivery to an HBaseDriver, which writes Puts
 * straight into the table through a map-only job.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

public class HBaseBulkloader extends Bulkloader {

    public HBaseBulkloader(final Connection connection, final BulkloadDelivery bulkDelivery) {
        super(connection,bulkDelivery,new HBaseDriver());
    }

    @Override
    protected void doMapReduce() throws JobDriver.HareMRDriverException {
        driver.triggerBulkload(connection,bulkDelivery);
    }
}
