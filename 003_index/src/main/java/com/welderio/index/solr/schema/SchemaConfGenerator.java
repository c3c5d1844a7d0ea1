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

/**
 * The generator to generate schema.xml of a solr core. schema.xml is
 * rewritten according to the index columns specified by user.
 */
public class SchemaConfGenerator {

	/**
	 * The default schema.xml file under conf folder.
	 */
	private static final String SCHEMA_CONF_PATH = "schema.xml";

	/**
	 * The collection name which is written as the schema name in schema.xml
	 */
	private String collectionName;

	/**
	 * The fields which replace the field placeholder line in schema.xml
	 */
	private List<Field> fields;

	/**
	 * To initialize the generator with collection name and fields.
	 * 
	 * @param collectionName  the collection name
	 * @param fields  the fields to construct new schema.xml
	 */
	public SchemaConfGenerator(String collectionName, List<Field> fields) {
		super();
		this.collectionName = collectionName;
		this.fields = fields;
	}

	/**
	 * To generate new schema.xml under {@code confDir}
	 * 
	 * @param confDir  where to put the new schema.xml
	 * @throws IOException
	 */
	public void generateSchema(File confDir) throws IOException {
		File schemaConf = new File(confDir, SCHEMA_CONF_PATH);
		// Reads with the platform default charset, and writes back the same way below.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(schemaConf)));
		String line = null;
		StringBuilder content = new StringBuilder("");
		while ((line = reader.readLine()) != null) {
			// The whole marker line is replaced by one field element per field; an empty field
			// list removes it with no fields in its place.
			if (line.indexOf("<!-- Put fields here by WeldeRio -->") != -1) {
				for (Field field : fields) {
					content.append(
							"<field name=\"" + field.getName() + "\"" + " type=\""
									+ field.getType() + "\"" + " indexed=\""
									+ field.isIndexed() + "\"" + " stored=\""
									+ field.isStored() + "\"" + " multiValued=\""
									+ field.isMultiValued() +"\"" + "/>\n");
				}
			} else if (line.indexOf("{collectionName}") != -1) {
				// Any line containing the placeholder is replaced in full by the schema open tag,
				// and no newline is appended after it.
				content.append("<schema name=\"" + this.collectionName + "\" version=\"1.5\">");
			} else {
				content.append(line).append("\n");
			}

		}
		reader.close();
		// The file is fully read and closed before rewriting, since opening the output first would
		// truncate the input.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(schemaConf)));
		writer.write(content.toString());
		writer.flush();
		writer.close();
	}
}
