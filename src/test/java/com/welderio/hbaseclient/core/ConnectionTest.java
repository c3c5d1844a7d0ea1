/*
 * Exercises Connection in two forms. One is built field by field, and create() turns it into a
 * Hadoop Configuration. The other is built from an existing Configuration, and its keys are read
 * back into the fields. The tests also probe a closed port, check the Kerberos keys and the
 * process-wide security settings, and save, edit and delete named connections in an XML file
 * through HostInfoXml. The Kerberos test restores UserGroupInformation in a finally block because
 * the settings it changes are global to the JVM and would otherwise leak into later tests.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.TestClusters;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

public class ConnectionTest {

	@Test
	public void createBuildsTheConfigurationFromFields() throws Exception {
		Connection connection = TestClusters.get().connection();
		Configuration config = connection.getConfig();
		assertEquals("yarn", config.get(Connection.RMMRframeworkname));
		assertEquals(connection.getRmAddressHostPort(), config.get(Connection.RMAddressHostPortString));
		assertEquals("false", config.get(KerberosPrincipal.ENABLE_KERBEROS));
		// Only the -Xmx prefix is checked, so any heap size written for map tasks passes.
		assertTrue(config.get("mapreduce.map.java.opts").startsWith("-Xmx"));
		assertTrue(connection.isConnected());
		// the check's single retry stays on its own copy of the configuration
		assertNotEquals("1", config.get("hbase.client.retries.number"));

		// without the scheduler address no YARN key is written
		Connection partial = new Connection(connection.getZookeeperHost(), connection.getZookeeperPort());
		partial.setNameNodeHostPort(connection.getNameNodeHostPort());
		partial.setRmAddressHostPort("rm-host:1");
		partial.setRmAdminAddressHostPort("rm-host:2");
		partial.setRmResourceTrackerAddressHostPort("rm-host:3");
		partial.setMaps(Collections.singletonMap("welderio.extra", "x"));
		partial.create();
		// The resource manager key does not take rm-host:1, but the free-form map entry is still
		// written.
		assertNotEquals("rm-host:1", partial.getConfig().get(Connection.RMAddressHostPortString));
		assertEquals("x", partial.getConfig().get("welderio.extra"));
		// with it, and no job history address, the YARN keys are written all the same
		partial.setRmSchedulerAddressHostPort("rm-host:4");
		// Calling create() a second time on the same object picks up the scheduler address set
		// since the first call.
		partial.create();
		assertEquals("rm-host:1", partial.getConfig().get(Connection.RMAddressHostPortString));

		// the Configuration form copies the keys and keeps the given object
		Configuration given = new Configuration(connection.getConfig());
		// A copy of the live Configuration with the Solr ZooKeeper key added feeds the
		// Configuration constructor. The asserts then read the ZooKeeper port, scheduler address
		// and Solr hosts back out of it.
		given.set(Connection.SolrZKHosts, connection.getSolrZKHosts());
		Connection copied = new Connection(given);
		copied.create();
		// This is identity, not equality: create() on this form must keep the very object passed
		// in.
		assertTrue(copied.getConfig() == given);
		assertEquals(connection.getZookeeperPort(), copied.getZookeeperPort());
		assertEquals(connection.getRmSchedulerAddressHostPort(), copied.getRmSchedulerAddressHostPort());
		assertEquals(connection.getSolrZKHosts(), copied.getSolrZKHosts());
		assertFalse(copied.isKerberosEnabled());
		assertTrue(copied.isConnected());
	}

	@Test
	public void nothingListeningIsNotConnected() throws Exception {
		// Binding to port 0 gets a free port from the operating system, and closing it at once
		// leaves a port with very likely nothing listening.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Connection connection = new Connection("localhost", String.valueOf(port));
		// The extra map entry sets ZooKeeper recovery retries to zero for this connection, so the
		// probe of the dead port is not repeated.
		connection.setMaps(Collections.singletonMap("zookeeper.recovery.retry", "0"));
		connection.create();
		assertFalse(connection.isConnected());
	}

	@Test
	public void kerberosKeysAreWrittenWhenEnabled() throws Exception {
		// The cluster's own configuration, which uses simple authentication, is captured first so
		// the finally block can restore it.
		Configuration simple = TestClusters.get().hbase().getConfiguration();
		try {
			// new Configuration(false) loads no default resources, so only the keys set here are
			// present.
			Configuration given = new Configuration(false);
			given.set(KerberosPrincipal.ENABLE_KERBEROS, "true");
			given.set(KerberosPrincipal.HBASE_MASTER_PRINCIPAL, "hbase/_HOST@REALM");
			Connection fromConfig = new Connection(given);
			assertTrue(fromConfig.isKerberosEnabled());
			assertEquals("hbase/_HOST@REALM", fromConfig.getKerberosPrincipal().getHbaseMasterPrincipal());
			// Building from the Configuration also writes back into the given object: its Hadoop
			// authentication key becomes kerberos.
			assertEquals("kerberos", given.get("hadoop.security.authentication"));

			Connection fromFields = new Connection("zk-host", "2181");
			// The asserts below check that the second argument lands in the region server key and
			// the last in the YARN node key.
			fromFields.setKerberosPrincipal(new KerberosPrincipal("m", "rs", "nn", "dn", "hive", "rm", "nm"));
			fromFields.create();
			Configuration built = fromFields.getConfig();
			assertEquals("true", built.get(KerberosPrincipal.ENABLE_KERBEROS));
			assertEquals("rs", built.get(KerberosPrincipal.HBASE_RS_PRINCIPAL));
			assertEquals("nm", built.get(KerberosPrincipal.YARN_NODE_PRINCIPAL));
			assertEquals("kerberos", built.get("hbase.security.authentication"));
		} finally {
			// both forms set the process's security settings: put the simple ones back
			UserGroupInformation.setConfiguration(simple);
		}
		// After the reset, security must be off again for every later test in the JVM.
		assertFalse(UserGroupInformation.isSecurityEnabled());
	}

	@Test
	public void savedConnections() throws Exception {
		// A new temporary folder gives each run an empty connection.xml.
		File folder = Files.createTempDirectory("connections").toFile();
		HostInfoXml xml = new HostInfoXml(new File(folder, "connection.xml").getPath());
		Connection connection = new Connection("zk-host", "2181");
		connection.setName("first");
		connection.setJobTrackerHostPort("jt-host:9001");
		connection.setNameNodeHostPort("hdfs://nn-host:9000");
		connection.save(xml);
		try {
			connection.save(xml);
			fail("a second save under the same name is refused");
		} catch (RuntimeException expected) {
			assertEquals("Connection Name Repeat!", expected.getMessage());
		}
		connection.setZookeeperPort("2182");
		// edit() changes the first entry in place: the list still holds two records, and the first
		// now shows port 2182.
		connection.edit(xml);
		Connection other = new Connection("zk-other", "2181");
		other.setName("second");
		other.save(xml);

		List<Connection> saved = xml.readXml();
		assertEquals(2, saved.size());
		// toString() joins name, ZooKeeper host, ZooKeeper port, job tracker and name node with
		// commas, in that order.
		assertEquals("first,zk-host,2182,jt-host:9001,hdfs://nn-host:9000", saved.get(0).toString());
		// A field never set is read back as null, not as empty text.
		assertNull(saved.get(1).getNameNodeHostPort());

		connection.delete(xml);
		// A new HostInfoXml on the same path sees the deletion, so delete() writes the file and
		// does not only change the in-memory list.
		assertEquals("second", new HostInfoXml(new File(folder, "connection.xml").getPath()).readXml().get(0).getName());
		assertEquals(1, xml.readXml().size());
	}
}
