/*
 * JUnit 4 tests that build a ZkAdapter through each of its four constructors against host1:9983,
 * then check the timeouts it reports, its client, its joined host string and its live nodes. Every
 * constructor starts cluster-state watchers, so each test needs a reachable ZooKeeper at that
 * address. Any exception becomes a failure carrying its message, and tearDown closes the adapter
 * afterwards.
 */
package com.welderio.index;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ZkAdapterTest {
	
	private ZkAdapter zk;
	
	private String zkHostStr = "host1:9983";
	/**
	 * Double-brace initialisation: an anonymous ArrayList subclass whose initialiser adds the
	 * single host, matching zkHostStr.
	 */
	private List<String> zkHosts = new ArrayList <String>() {{
	     add("host1:9983");
    }}; 

	@After
    public void tearDown() throws Exception {
		this.zk.close();
    }
	
	@Test
	public void testZkAdapterListOfString() {
		try {
			this.zk = new ZkAdapter(this.zkHosts);
			Assert.assertNotNull(this.zk);
			// The int getter result is widened to long to match the 60000l literal, so the long
			// overload of assertEquals compares the two.
			Assert.assertEquals(this.zk.getSolrZkClientTimeout(), 60000l);
			Assert.assertEquals(this.zk.getSolrZkConnectTimeout(), 60000l);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testZkAdapterString() {
		try {
			this.zk = new ZkAdapter(this.zkHostStr);
			Assert.assertNotNull(this.zk);
			Assert.assertEquals(this.zk.getSolrZkClientTimeout(), 60000l);
			Assert.assertEquals(this.zk.getSolrZkConnectTimeout(), 60000l);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testZkAdapterListOfStringIntInt() {
		try {
			this.zk = new ZkAdapter(this.zkHosts, 30000, 40000);
			Assert.assertNotNull(this.zk);
			Assert.assertEquals(this.zk.getSolrZkClientTimeout(), 30000l);
			Assert.assertEquals(this.zk.getSolrZkConnectTimeout(), 40000l);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testZkAdapterStringIntInt() {
		try {
			this.zk = new ZkAdapter(this.zkHostStr, 30000, 40000);
			Assert.assertNotNull(this.zk);
			Assert.assertEquals(this.zk.getSolrZkClientTimeout(), 30000l);
			Assert.assertEquals(this.zk.getSolrZkConnectTimeout(), 40000l);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testGetSolrZkClient() {
		try {
			this.zk = new ZkAdapter(this.zkHostStr);
			Assert.assertNotNull(this.zk);
			Assert.assertNotNull(this.zk.getSolrZkClient());
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testZkHosts() {
		try {
			this.zk = new ZkAdapter(this.zkHostStr);
			// The one-element host list joins back without any comma, so the result equals the
			// input string.
			Assert.assertEquals(this.zk.zkHosts(), this.zkHostStr);
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}		
	}

	@Test
	public void testGetLiveNodes() {
		try {
			this.zk = new ZkAdapter(this.zkHostStr);
			Assert.assertNotNull(this.zk.getLiveNodes());
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}		
	}

}
