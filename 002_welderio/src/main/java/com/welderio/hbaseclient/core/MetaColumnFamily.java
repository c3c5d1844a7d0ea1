package com.welderio.hbaseclient.core;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.regionserver.BloomType;

/**
 * Column family settings with defaults, turned into an HBase HColumnDescriptor by add(). Only the
 * name is required; every other field starts at the value below.
 */
public class MetaColumnFamily {

	private String columnFamilyName;
	private DataBlockEncoding dataBlockEncoding = DataBlockEncoding.NONE;
	private BloomType bloomFilter = BloomType.NONE;
	private int replicationScope = 0;
	private int versions = 3;
	private Compression.Algorithm compression = Compression.Algorithm.NONE;
	private int minVersions = 0;
	/**
	 * Integer.MAX_VALUE seconds is the value HBase treats as never expiring.
	 */
	private int ttl = Integer.MAX_VALUE;
	private boolean keepDeletedCells = false;
	/**
	 * 64 KiB per block.
	 */
	private int blocksize = HConstants.DEFAULT_BLOCKSIZE;
	private boolean inMemory = false;
	private boolean encodeOnDisk = true;
	private boolean blockcache = true;

	public MetaColumnFamily(String columnFamilyName) {
		this.columnFamilyName = columnFamilyName;
	}

	/**
	 * Builds a new descriptor on each call. Data block encoding, replication scope, compression
	 * and encodeOnDisk are not passed on, so changing them does not affect the result.
	 */
	public HColumnDescriptor add() {
		HColumnDescriptor hcolumnDesc = new HColumnDescriptor(getName());
		hcolumnDesc.setBloomFilterType(getBloomFilter());
		hcolumnDesc.setMaxVersions(getVersions());
		hcolumnDesc.setMinVersions(getMinVersions());
		hcolumnDesc.setTimeToLive(getTtl());
		hcolumnDesc.setKeepDeletedCells(isKeepDeletedCells());
		hcolumnDesc.setBlocksize(getBlocksize());
		hcolumnDesc.setInMemory(isInMemory());
		hcolumnDesc.setBlockCacheEnabled(isBlockcache());
		return hcolumnDesc;

	}

	/**
	 * @return the name
	 */
	public String getName() {
		return columnFamilyName;
	}

	/**
	 * @return the dataBlockEncoding
	 */
	public DataBlockEncoding getDataBlockEncoding() {
		return dataBlockEncoding;
	}

	/**
	 * @return the bloomFilter
	 */
	public BloomType getBloomFilter() {
		return bloomFilter;
	}

	/**
	 * @return the replicationScope
	 */
	public int getReplicationScope() {
		return replicationScope;
	}

	/**
	 * @return the versions
	 */
	public int getVersions() {
		return versions;
	}

	/**
	 * @return the compression
	 */
	public Compression.Algorithm getCompression() {
		return compression;
	}

	/**
	 * @return the minVersions
	 */
	public int getMinVersions() {
		return minVersions;
	}

	/**
	 * @return the ttl
	 */
	public int getTtl() {
		return ttl;
	}

	/**
	 * @return the keepDeletedCells
	 */
	public boolean isKeepDeletedCells() {
		return keepDeletedCells;
	}

	/**
	 * @return the blocksize
	 */
	public int getBlocksize() {
		return blocksize;
	}

	/**
	 * @return the inMemory
	 */
	public boolean isInMemory() {
		return inMemory;
	}

	/**
	 * @return the encodeOnDisk
	 */
	public boolean isEncodeOnDisk() {
		return encodeOnDisk;
	}

	/**
	 * @return the blockcache
	 */
	public boolean isBlockcache() {
		return blockcache;
	}

	/**
	 * @param columnFamilyName
	 *            the name to set
	 */
	public void setName(String columnFamilyName) {
		this.columnFamilyName = columnFamilyName;
	}

	/**
	 * @param dataBlockEncoding
	 *            the dataBlockEncoding to set
	 */
	public void setDataBlockEncoding(DataBlockEncoding dataBlockEncoding) {
		this.dataBlockEncoding = dataBlockEncoding;
	}

	/**
	 * @param bloomFilter
	 *            the bloomFilter to set
	 */
	public void setBloomFilter(BloomType bloomFilter) {
		this.bloomFilter = bloomFilter;
	}

	/**
	 * @param replicationScope
	 *            the replicationScope to set
	 */
	public void setReplicationScope(int replicationScope) {
		this.replicationScope = replicationScope;
	}

	/**
	 * @param versions
	 *            the versions to set
	 */
	public void setVersions(int versions) {
		this.versions = versions;
	}

	/**
	 * @param compression
	 *            the compression to set
	 */
	public void setCompression(Compression.Algorithm compression) {
		this.compression = compression;
	}

	/**
	 * @param minVersions
	 *            the minVersions to set
	 */
	public void setMinVersions(int minVersions) {
		this.minVersions = minVersions;
	}

	/**
	 * @param ttl
	 *            the ttl to set
	 */
	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	/**
	 * @param keepDeletedCells
	 *            the keepDeletedCells to set
	 */
	public void setKeepDeletedCells(boolean keepDeletedCells) {
		this.keepDeletedCells = keepDeletedCells;
	}

	/**
	 * @param blocksize
	 *            the blocksize to set
	 */
	public void setBlocksize(int blocksize) {
		this.blocksize = blocksize;
	}

	/**
	 * @param inMemory
	 *            the inMemory to set
	 */
	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	/**
	 * @param encodeOnDisk
	 *            the encodeOnDisk to set
	 */
	public void setEncodeOnDisk(boolean encodeOnDisk) {
		this.encodeOnDisk = encodeOnDisk;
	}

	/**
	 * @param blockcache
	 *            the blockcache to set
	 */
	public void setBlockcache(boolean blockcache) {
		this.blockcache = blockcache;
	}

	/**
	 * Reads and writes the same field as getName and setName, so either pair can be used.
	 */
	public String getColumnFamilyName() {
		return columnFamilyName;
	}

	public void setColumnFamilyName(String columnFamilyName) {
		this.columnFamilyName = columnFamilyName;
	}
}
