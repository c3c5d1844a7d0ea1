/*
 * Tests SchemaService and IndexConnectionFactory against the shared test SolrCloud that
 * TestClusters.get() returns. The first test builds cloud and single-host connections and compares
 * their derived settings. The second test runs one collection, "schemaJob", through create, read,
 * add-field, list and delete, and it cleans up after itself. The third test asks for more shards
 * than the cluster can hold and checks the refusal.
 */
package com.welderio.index.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welderio.TestClusters;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.AddFieldResponse;
import com.welderio.index.handler.schema.bean.CreateSchemaResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.solr.schema.BasicFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.common.cloud.SolrZkClient;
import org.junit.Test;

public class SchemaServiceTest {

	/**
	 * Every field the tests create gets the lower-cased type name and the same fixed flags (true,
	 * true, false), so only the name and the type vary between fields.
	 */
	static Field field(String name, BasicFieldType type) {
		return new Field(name, BasicFieldType.getLowerCase(type), true, true, false);
	}

	@Test
	public void cloudAndSingleHostConnections() throws Exception {
		TestClusters clusters = TestClusters.get();
		String zk = clusters.solrZkHosts();
		IndexConnectionInfo cloud = IndexConnectionFactory.createCloudSolrConnection(Arrays.asList(zk), 30000, 30000);
		// These values come from the test cluster: one shard, and a loopback solr home on whatever
		// port the cluster picked.
		assertEquals(1, cloud.getShardSize());
		assertTrue(cloud.solrHome().matches("http://127\\.0\\.0\\.1:\\d+/solr"));
		assertEquals(30000, cloud.getSolrZkClientTimeout());
		// The single-argument factory must find the same live nodes as the one given explicit
		// timeouts.
		assertEquals(cloud.getLiveNodeUrls(), IndexConnectionFactory.createCloudSolrConnection(zk).getLiveNodeUrls());
		assertEquals("http://solr-host:8983/solr", IndexConnectionFactory.createSingleSolrConnection("solr-host", "8983").solrHome());
	}

	@Test
	public void createGetAddListDelete() throws Exception {
		IndexConnectionInfo indexConnection = TestClusters.get().indexConnection();
		SchemaService service = new SchemaService(indexConnection);
		List<Field> fields = new ArrayList<Field>(Arrays.asList(field("cf1:col1", BasicFieldType.String),
				field("cf1:col2", BasicFieldType.Int)));

		// The cast to String picks the createSchema overload whose third argument is a String; the
		// last test passes an Integer shard count to the other overload.
		CreateSchemaResponse created = service.createSchema("schemaJob", fields, (String) null);
		assertTrue(created.getErrorMsg().toString(), created.isSuccess());
		assertTrue(service.listAllSchemas().contains("schemaJob"));

		Schema schema = service.getSchema("schemaJob").getSchema();
		assertEquals("schemaJob", schema.getName());
		List<String> names = new ArrayList<String>();
		for (Field f : schema.getFields()) {
			names.add(f.getName());
		}
		Collections.sort(names);
		// The stored schema holds an "id" field besides the two requested ones. Sorting makes the
		// check independent of the order the server returns.
		assertEquals(Arrays.asList("cf1:col1", "cf1:col2", "id"), names);

		AddFieldResponse added = service.addFields("schemaJob", Arrays.asList(field("cf2:col1", BasicFieldType.Double)));
		assertNull(added.getError());
		// Four fields: id, the two created fields, and cf2:col1.
		assertEquals(4, service.getSchema("schemaJob").getSchema().getFields().size());
		// Adding an existing field is reported as an error in the response rather than thrown.
		AddFieldResponse again = service.addFields("schemaJob", Arrays.asList(field("cf2:col1", BasicFieldType.Double)));
		assertNotNull(again.getError().getMsg());

		assertNull(service.deleteSchema("schemaJob").getError());
		assertFalse(service.listAllSchemas().contains("schemaJob"));
		// each reply for a collection that is gone gives its connection back to the pool
		for (int i = 0; i < 3; i++) {
			// A deleted collection gives a response with a null schema instead of an exception.
			assertNull(service.getSchema("schemaJob").getSchema());
		}
		// Deleting the schema must also remove its config set from ZooKeeper under
		// /configs/<name>, not only the collection.
		SolrZkClient zk = new SolrZkClient(indexConnection.getZkHostsStr(), 30000);
		assertFalse(zk.exists("/configs/schemaJob", true));
		zk.close();
	}

	@Test
	public void createWithAShardCountAsksForThatCount() throws Exception {
		// One live node holds one shard, so Solr refuses two and names the count it was asked for.
		SchemaService service = new SchemaService(TestClusters.get().indexConnection());
		String refusal;
		// Depending on where Solr rejects the request, the refusal arrives either as the
		// response's error message or as an exception. Both paths end up in the same contains
		// check.
		try {
			refusal = service.createSchema("twoShards", Arrays.asList(field("cf1:col1", BasicFieldType.String)),
					Integer.valueOf(2)).getErrorMsg().toString();
		} catch (Exception e) {
			refusal = e.getMessage();
		}
		assertTrue(refusal, refusal.contains("numShards is 2"));
	}
}
