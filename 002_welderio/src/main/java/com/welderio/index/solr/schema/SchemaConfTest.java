/*
 * Runs createTempConfigurationFolder for a collection named testCollection with three typed
 * fields, which creates the folder under the classpath root.
 */
package com.welderio.index.solr.schema;

import com.welderio.index.handler.schema.bean.Field;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SchemaConfTest {
	
	private SchemaConf service;
	
	@Before
	public void setUp() throws Exception {
		service = new SchemaConf("testCollection");
	}
	
	@Test
	public void testCreateTempConfigurationFolder() throws IOException {
		List<Field> fields = new ArrayList<Field>();
		
		Field field1 = new Field("col1", BasicFieldType.getLowerCase(BasicFieldType.Int), true, true, false);
		Field field2 = new Field("col3", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false);
		Field field3 = new Field("col2", BasicFieldType.getLowerCase(BasicFieldType.Double), true, true, false);
		
		fields.add(field1);
		fields.add(field2);
		fields.add(field3);
		
		// No assertion follows: the test passes if the copy and the schema rewrite throw nothing,
		// and the folder is left in place.
		service.createTempConfigurationFolder(fields);
		
	}
}
