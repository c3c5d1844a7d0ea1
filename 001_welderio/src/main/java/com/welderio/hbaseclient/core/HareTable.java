/*
 * Manages one HBase table through the admin API: creating it with or without pre-split regions,
 * checking that it exists, dropping it, changing its column families, reading family settings
 * back, and registering or removing coprocessors. Each operation takes its configuration from the
 * held Connection, opens its own HBaseAdmin and closes it when done. Families queued with
 * addColumnFamilies are turned into descriptors only when one of the create methods runs, so they
 * must be queued first. Schema changes disable the table, apply the change and enable it again,
 * with finally blocks that re-enable a table left disabled.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeepDeletedCells;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Holds the table name, the families to use at creation time, and the Connection whose
 * configuration every admin call is built from.
 */
public class HareTable {

	private final Log logger = LogFactory.getLog(this.getClass().getName());
	/**
	 * The exact class name hasRegisteredHareCoprocessors searches for among the coprocessors
	 * registered on the table.
	 */
	public static final String WELDERIO_COPROCESSOR_ENDPOINT = "com.welderio.hbase.hive.coprocessor.BaseHiveQLEndpoint";
	private String name;
	/**
	 * Queued definitions read only by the three create methods; getColumnFamilies hands out this
	 * same list, so outside edits change what a later create builds.
	 */
	private List<MetaColumnFamily> columnFamilies = new ArrayList<MetaColumnFamily>();
	private Connection connection;

	public HareTable(Connection connection, String name) {
		this.connection = connection;
		this.name = name;
	}

	/**
	 * Leaves name null, so setName must be called before any table operation, since they all pass
	 * getName() to HBase.
	 */
	public HareTable(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Package-private constructor; not supported.
	 */
	HareTable() {
		// Always throws, so no instance can be built without a Connection.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Create table default properties
	 * 
	 * @throws Exception
	 */
	public void create() throws Exception {

		// Builds a descriptor from the queued families in list order and creates the table without
		// split keys, so it starts as a single region.
		Connection connection = getConnection();
		Configuration config = connection.getConfig();

		String htableName = getName();

		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		HTableDescriptor htableDescriptor = new HTableDescriptor(
				Bytes.toBytes(htableName));
		// Each family is converted by its own add() method, the same conversion used by
		// addColumnFamily.
		for (MetaColumnFamily columnFamily : columnFamilies) {
			HColumnDescriptor hColumnDescriptor = columnFamily.add();
			htableDescriptor.addFamily(hColumnDescriptor);
		}

		hbaseAdmin.createTable(htableDescriptor);
		hbaseAdmin.close();

	}

	/**
	 * HBaseAdmin.createTable with default pre-split
	 * 
	 * @param startKey
	 * @param endKey
	 * @param numberOfRegions
	 * @throws Exception
	 */
	public void createWithDefaultPreSplit(byte[] startKey, byte[] endKey,
			int numberOfRegions) throws Exception {

		Connection connection = getConnection();
		Configuration config = connection.getConfig();

		String htableName = getName();

		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		HTableDescriptor htableDescriptor = new HTableDescriptor(
				Bytes.toBytes(htableName));
		for (MetaColumnFamily columnFamily : columnFamilies) {
			HColumnDescriptor hColumnDescriptor = columnFamily.add();
			htableDescriptor.addFamily(hColumnDescriptor);
		}

		// numberOfRegions is the total region count; HBase spaces split keys evenly between
		// startKey and endKey, with the first region ending at startKey and the last beginning at
		// endKey.
		hbaseAdmin.createTable(htableDescriptor, startKey, endKey,
				numberOfRegions);
		hbaseAdmin.close();

	}

	/**
	 * HBaseAdmin.createTable with pre-split region keys
	 * 
	 * @param splits
	 * @throws Exception
	 */
	public void createWithCustomPreSplit(byte[][] splits) throws Exception {

		Connection connection = getConnection();
		Configuration config = connection.getConfig();
		String htableName = getName();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		HTableDescriptor htableDescriptor = new HTableDescriptor(
				Bytes.toBytes(htableName));
		for (MetaColumnFamily columnFamily : columnFamilies) {
			HColumnDescriptor hColumnDescriptor = columnFamily.add();
			htableDescriptor.addFamily(hColumnDescriptor);
		}

		// Each split key becomes a region boundary, so n keys give n+1 regions; for example, keys
		// "g" and "p" give regions before g, from g to p, and from p on.
		hbaseAdmin.createTable(htableDescriptor, splits);
		hbaseAdmin.close();

	}

	/**
	 * Check whether hbase table exists.
	 * 
	 * @return {@link true} if hbase table exists, else {@link false}.
	 * @throws Exception
	 */
	public boolean exists() throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());
		String htableName = getName();
		// The lookup is by the name string alone and does not compare families or settings.
		boolean flag = hbaseAdmin.tableExists(htableName);
		hbaseAdmin.close();

		return flag;
	}

	/**
	 * Remove the table from HBase.
	 * 
	 * @throws IOException
	 *             if a remote or network exception occurs
	 */
	public void dropHTable() throws IOException {

		HBaseAdmin hbaseAdmin = null;
		try {

			Connection connection = getConnection();
			hbaseAdmin = new HBaseAdmin(connection.getConfig());
			// HBase deletes only a disabled table, so disableTable must come first.
			hbaseAdmin.disableTable(getName());
			hbaseAdmin.deleteTable(getName());
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown as a RuntimeException once the finally
			// block has run.
			throw new RuntimeException(e);
		} finally {
			hbaseAdmin.close();
		}

	}

	/**
	 * Delete column families from the table.
	 * 
	 * @param columnFamilies
	 * @throws IOException
	 *             if a remote or network exception occurs
	 */
	public void deleteColumnFamily(List<String> columnFamilies) throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = null;
		try {
			hbaseAdmin = new HBaseAdmin(connection.getConfig());
			// Families are removed one at a time while the table is offline; enabling comes after
			// the whole list.
			hbaseAdmin.disableTable(getName());
			for (String columnFamily : columnFamilies) {
				hbaseAdmin.deleteColumn(getName(), columnFamily);
			}
			hbaseAdmin.enableTable(getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// If a deletion failed partway, the table is still disabled; this re-enables it, and
			// deletions already done stay applied.
			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}

			hbaseAdmin.close();
		}
	}

	/**
	 * Add the column from the table.
	 * 
	 * @param columnFamily
	 * @throws Exception
	 */
	public void addColumnFamily(MetaColumnFamily columnFamily) throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());
		String htableName = getName();

		// The family is added while the table is disabled. enableTable comes last so the regions
		// reopen with the new family; a failed add re-enables the table too.
		try {
			hbaseAdmin.disableTable(Bytes.toBytes(htableName));
			// The new family's settings come from MetaColumnFamily.add(), the same path the create
			// methods use.
			HColumnDescriptor hColumnDescriptor = columnFamily.add();
			hbaseAdmin.addColumn(Bytes.toBytes(htableName), hColumnDescriptor);
		} finally {
			if (hbaseAdmin.isTableDisabled(htableName)) {
				hbaseAdmin.enableTable(Bytes.toBytes(htableName));
			}
			hbaseAdmin.close();
		}
	}

	/**
	 * Update the column from the table.
	 * 
	 * @param metaColumnFamily
	 * @throws IOException
	 *             if a remote or network exception occurs
	 */
	public void updateColumnFamily(MetaColumnFamily metaColumnFamily)
			throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = null;

		try {
			hbaseAdmin = new HBaseAdmin(connection.getConfig());
			String htableName = getName();
			hbaseAdmin.disableTable(htableName);
			// A fresh descriptor is built from the MetaColumnFamily rather than edited from the
			// current one, so each setting copied here replaces the table's value, and settings
			// not copied take HColumnDescriptor defaults.
			HColumnDescriptor hcolumnDesc = new HColumnDescriptor(
					metaColumnFamily.getName());
			hcolumnDesc.setBlocksize(metaColumnFamily.getBlocksize());
			hcolumnDesc.setBloomFilterType(metaColumnFamily.getBloomFilter());
			hcolumnDesc.setCompressionType(metaColumnFamily.getCompression());
			hcolumnDesc.setDataBlockEncoding(metaColumnFamily
					.getDataBlockEncoding());
			hcolumnDesc.setMinVersions(metaColumnFamily.getMinVersions());
			hcolumnDesc.setScope(metaColumnFamily.getReplicationScope());
			hcolumnDesc.setTimeToLive(metaColumnFamily.getTtl());
			hcolumnDesc.setMaxVersions(metaColumnFamily.getVersions());
			hcolumnDesc.setInMemory(metaColumnFamily.isInMemory());
			hcolumnDesc.setKeepDeletedCells(metaColumnFamily
					.isKeepDeletedCells());
			hcolumnDesc.setBlockCacheEnabled(metaColumnFamily.isBlockcache());
			hcolumnDesc.setEncodeOnDisk(metaColumnFamily.isEncodeOnDisk());
			// The family to replace is matched by the name passed to the HColumnDescriptor
			// constructor above.
			hbaseAdmin.modifyColumn(htableName, hcolumnDesc);

			// Enables on success; the finally check handles the table left disabled after a
			// failure.
			hbaseAdmin.enableTable(htableName);

		} catch (Exception e) {

			throw new RuntimeException(e);

		} finally {

			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}
			hbaseAdmin.close();
		}
	}

	/**
	 * Get Table name.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get Column Families.
	 * 
	 * @return
	 */
	public List<MetaColumnFamily> getColumnFamilies() {
		// Returns the live list, not a copy.
		return columnFamilies;
	}

	/**
	 * Get connection object.
	 * 
	 * @return
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Set Table name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Add column family.
	 * 
	 * @param columnFamily
	 */
	public void addColumnFamilies(MetaColumnFamily columnFamily) {
		// Appends without checking for a family of the same name already queued.
		this.columnFamilies.add(columnFamily);
	}

	/**
	 * Set connection.
	 * 
	 * @param connection
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Get column family information.
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<MetaColumnFamily> getColumnFamilyInfo() throws Exception {

		// Reads the table's current descriptor from HBase and copies each family into a new
		// MetaColumnFamily, so the result does not depend on the queued columnFamilies list.
		Configuration config = getConnection().getConfig();
		HBaseAdmin admin = new HBaseAdmin(config);

		HTableDescriptor tableDescriptor = admin.getTableDescriptor(Bytes
				.toBytes(getName()));
		HColumnDescriptor[] columnFamilyDescs = tableDescriptor
				.getColumnFamilies();
		List<MetaColumnFamily> lists = new ArrayList<MetaColumnFamily>();
		for (HColumnDescriptor columnFamilyDesc : columnFamilyDescs) {
			String columnFamilyName = Bytes.toString(columnFamilyDesc.getName());
			MetaColumnFamily metaColumnFamily = new MetaColumnFamily(
					columnFamilyName);
			metaColumnFamily.setDataBlockEncoding(columnFamilyDesc
					.getDataBlockEncoding());
			metaColumnFamily.setBloomFilter(columnFamilyDesc
					.getBloomFilterType());
			metaColumnFamily.setReplicationScope(columnFamilyDesc.getScope());
			metaColumnFamily.setVersions(columnFamilyDesc.getMaxVersions());
			metaColumnFamily.setCompression(columnFamilyDesc.getCompression());
			metaColumnFamily.setMinVersions(columnFamilyDesc.getMinVersions());
			metaColumnFamily.setTtl(columnFamilyDesc.getTimeToLive());
			// HBase's KeepDeletedCells has more states than true and false; any value other than
			// FALSE is reported here as true.
			metaColumnFamily.setKeepDeletedCells(columnFamilyDesc
					.getKeepDeletedCells() != KeepDeletedCells.FALSE);
			metaColumnFamily.setBlocksize(columnFamilyDesc.getBlocksize());
			metaColumnFamily.setInMemory(columnFamilyDesc.isInMemory());
			metaColumnFamily.setBlockcache(columnFamilyDesc
					.isBlockCacheEnabled());
			metaColumnFamily.setVersions(columnFamilyDesc.getMaxVersions());
			metaColumnFamily.setColumnFamilyName(columnFamilyName);
			lists.add(metaColumnFamily);

		}
		admin.close();

		return lists;
	}

	/**
	 * List coprocessors registered on the table.
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<CoprocessorBean> listCoprocessors() throws Exception {

		// Coprocessors are stored as table attributes whose key matches CP_HTD_ATTR_KEY_PATTERN
		// and whose value has the form path|class|priority|args; for example,
		// "/lib/cp.jar|a.b.C|priority|" yields jar path "/lib/cp.jar" and class "a.b.C".
		List<CoprocessorBean> coprocessors = new ArrayList<CoprocessorBean>();
		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());
		HTableDescriptor htableDesc = hbaseAdmin.getTableDescriptor(Bytes
				.toBytes(getName()));
		Map<ImmutableBytesWritable, ImmutableBytesWritable> maps = htableDesc
				.getValues();
		Set<Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable>> sets = maps
				.entrySet();
		for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : sets) {
			Matcher keyMatcher = HConstants.CP_HTD_ATTR_KEY_PATTERN
					.matcher(Bytes.toString(entry.getKey().get()));
			Matcher valueMatcher = HConstants.CP_HTD_ATTR_VALUE_PATTERN
					.matcher(Bytes.toString(entry.getValue().get()));
			// Attributes that are not coprocessor entries, or whose value does not match the
			// pattern, are skipped.
			if (keyMatcher.matches() && valueMatcher.matches()) {
				CoprocessorBean bean = new CoprocessorBean();
				// The bean's name is the attribute key, not the class; the class name goes into
				// packageName.
				bean.setName(Bytes.toString(entry.getKey().get()));
				bean.setPackageName(valueMatcher.group(2).trim());
				bean.setJarFilePath(valueMatcher.group(1).trim());
				coprocessors.add(bean);
			}
		}
		hbaseAdmin.close();

		return coprocessors;
	}

	/**
	 * Create coprocessor
	 * 
	 * @param className
	 *            Java class name includes package name prefix
	 * @param jarFilePath
	 *            HDFS JAR file path
	 */
	public boolean addCoprocessor(String className, String jarFilePath)
			throws Exception {
		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());

		try {
			// The descriptor is changed only when the table is disabled; if disableTable returns
			// and the table is still enabled, nothing is modified and the method returns true.
			hbaseAdmin.disableTable(getName());
			if (hbaseAdmin.isTableDisabled(getName())) {

				logger.info("add coprocessor: " + className + ", jar path:"
						+ jarFilePath);

				HTableDescriptor htableDesc = hbaseAdmin
						.getTableDescriptor(Bytes.toBytes(getName()));
				// Registers at user priority with no arguments, and the class is loaded from the
				// jar at this Hadoop Path.
				htableDesc.addCoprocessor(className, new Path(jarFilePath),
						Coprocessor.PRIORITY_USER, null);
				hbaseAdmin.modifyTable(Bytes.toBytes(getName()), htableDesc);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, so a failed modifyTable does not leave the table offline.
			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}
			hbaseAdmin.close();
		}

		return true;
	}

	/**
	 * Create coprocessor
	 * 
	 * @param className
	 *            Java class name includes package name prefix
	 */
	public boolean addCoprocessor(String className) throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());

		try {
			hbaseAdmin.disableTable(getName());
			if (hbaseAdmin.isTableDisabled(getName())) {

				logger.info("add coprocessor: " + className);

				HTableDescriptor htableDesc = hbaseAdmin
						.getTableDescriptor(Bytes.toBytes(getName()));
				// With no jar path, the class has to be loadable from the region servers' own
				// classpath.
				htableDesc.addCoprocessor(className);
				hbaseAdmin.modifyTable(Bytes.toBytes(getName()), htableDesc);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}
			hbaseAdmin.close();
		}

		return true;
	}

	/**
	 * Remove coprocessor
	 * 
	 * @param className
	 *            coprocessor class name
	 */
	public boolean removeCoprocessor(String className) throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());

		try {
			hbaseAdmin.disableTable(getName());
			if (hbaseAdmin.isTableDisabled(getName())) {

				logger.info("remove coprocessor: " + className);

				HTableDescriptor htableDesc = hbaseAdmin
						.getTableDescriptor(Bytes.toBytes(getName()));
				// Removal matches the registered class name.
				htableDesc.removeCoprocessor(className);
				hbaseAdmin.modifyTable(Bytes.toBytes(getName()), htableDesc);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}
			hbaseAdmin.close();
		}

		return true;
	}

	/**
	 * Update coprocessor
	 * 
	 * @param className
	 * @param jarFilePath
	 */
	public boolean updateCoprocessor(String className, String jarFilePath)
			throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());
		try {
			hbaseAdmin.disableTable(getName());
			if (hbaseAdmin.isTableDisabled(getName())) {

				logger.info("update coprocessor: " + className);

				HTableDescriptor htableDesc = hbaseAdmin
						.getTableDescriptor(Bytes.toBytes(getName()));
				// The descriptor rejects adding a class that is already registered, so the old
				// entry is removed first and the class is re-added with the new jar path.
				htableDesc.removeCoprocessor(className);
				htableDesc.addCoprocessor(className, new Path(jarFilePath),
						Coprocessor.PRIORITY_USER, null);
				hbaseAdmin.modifyTable(Bytes.toBytes(getName()), htableDesc);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (hbaseAdmin.isTableDisabled(getName())) {
				hbaseAdmin.enableTable(getName());
			}
			hbaseAdmin.close();
		}

		return true;
	}

	/**
	 * Check coprocessor is WeldeRio
	 * 
	 * @return {@link true} The Hare coprocessor has already registered, else
	 *         return {@link false}.
	 * @throws Exception
	 */
	public boolean hasRegisteredHareCoprocessors() throws Exception {

		Connection connection = getConnection();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(connection.getConfig());
		// Only reads the descriptor, so unlike the methods above it does not disable the table.
		HTableDescriptor htableDesc = hbaseAdmin.getTableDescriptor(Bytes
				.toBytes(getName()));
		hbaseAdmin.close();
		// The check runs on the descriptor fetched before the admin was closed, so no further
		// admin call is needed.
		return htableDesc.hasCoprocessor(WELDERIO_COPROCESSOR_ENDPOINT);

	}

	/**
	 * Get HTable
	 * 
	 * @return
	 * @throws IOException
	 */
	public HTable getHTable() throws IOException {
		Configuration config = getConnection().getConfig();
		// Creates a new HTable on each call; the caller owns it and must close it.
		return new HTable(config, getName());
	}

	/**
	 * List Table
	 * 
	 * @return
	 * @throws IOException
	 */
	public List<String> listTable() throws IOException {

		List<String> hbasetables = new ArrayList<String>();

		Configuration config = getConnection().getConfig();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		// Lists the tables visible through the connection's configuration, independent of this
		// object's name and families.
		HTableDescriptor[] descriptors = hbaseAdmin.listTables();
		for (HTableDescriptor descriptor : descriptors) {
			hbasetables.add(Bytes.toString(descriptor.getName()));
		}
		hbaseAdmin.close();

		return hbasetables;
	}

}
