/*
 * Fills a Solr schema.xml template in place. The placeholder line becomes one field element per
 * Field, the line holding {collectionName} becomes a schema element for this collection, and every
 * other line is kept. All lines are read into memory before the file is written back, because
 * opening it for output truncates it.
 */
package com.welderio.index.solr.schema;

import com.welderio.index.handler.schema.bean.Field;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

public class SchemaConfGenerator {

	private static final String SCHEMA_CONF_PATH = "schema.xml";
	private String collectionName;
	private List<Field> fields;

	public SchemaConfGenerator(String collectionName, List<Field> fields) {
		this.collectionName = collectionName;
		this.fields = fields;
	}


	// rewrites schema.xml, replacing the field placeholder and the collection name line
	public void generateSchema(File confDir) throws IOException {
		File schemaConf = new File(confDir, SCHEMA_CONF_PATH);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(schemaConf)));

		String line = null;
		StringBuilder content = new StringBuilder("");
		while ((line = reader.readLine()) != null) {
			if (line.indexOf("<!-- Put fields here by WeldeRio -->") != -1) {
				for (Field field : fields) {
					// For example, a field col1 of type int, indexed and stored but not
					// multi-valued, yields <field name="col1" type="int" indexed="true"
					// stored="true" multiValued="false"/>; the placeholder line itself is dropped.
					content.append("<field name=\"" + field.getName() + "\" " + "type=\"" + field.getType()
							+ "\" indexed=\"" + field.isIndexed() + "\" stored=\"" + field.isStored()
							+ "\" multiValued=\"" + field.isMultiValued() + "\"/>\n");
				}
			} else if (line.indexOf("{collectionName}") != -1) {
				// Replaces the whole template line, and no newline is appended, so the next kept
				// line is joined onto it.
				content.append("<schema name=\"" + collectionName + "\" version=\"1.5\">");
			} else {
				content.append(line).append("\n");
			}
		}

		reader.close();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(schemaConf)));
		writer.write(content.toString());
		writer.flush();
		writer.close();
	}
}
