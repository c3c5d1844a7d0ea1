/*
 * Checks the naming rule between HBase column names and index field names. Names with a
 * family:qualifier colon are encoded, while plain names such as id, * or _version_ pass unchanged.
 * Encoding an encoded name and decoding a plain one both leave the name as it is, so either form
 * can be passed in.
 */
package com.welderio.index.handler.schema.bean;

import static org.junit.Assert.assertEquals;

import com.welderio.index.handler.data.bean.FieldValue;

import java.util.Arrays;

import org.junit.Test;

public class FieldNameTest {

	@Test
	public void encodingRoundTripsAndIsIdempotent() {
		String encoded = Field.encodeHBaseFieldName("cf:q");
		assertEquals(encoded, Field.encodeHBaseFieldName(encoded));
		assertEquals("cf:q", Field.decodeHBaseFeildName(encoded));
		assertEquals("cf:q", Field.decodeHBaseFeildName("cf:q"));
		for (String plain : new String[] {"id", "*", "col1", "_version_"}) {
			assertEquals(plain, Field.encodeHBaseFieldName(plain));
			assertEquals(plain, Field.decodeHBaseFeildName(plain));
		}
	}

	@Test
	public void constructorsEncodeAndSettersStoreAsGiven() {
		// The family and qualifier are split from the original cf1:col1 even though getName
		// returns the encoded form.
		Field field = new Field("cf1:col1", "string", true, true, false);
		assertEquals(Field.encodeHBaseFieldName("cf1:col1"), field.getName());
		assertEquals("cf1", field.getHBaseFamily());
		assertEquals("col1", field.getHBaseQualifier());
		field.setName("cf1:col1");
		assertEquals("cf1:col1", field.getName());
		// the list handed to mappers and imports is always in index form
		assertEquals(Field.encodeHBaseFieldName("cf1:col1") + ",id", Schema.concatFields(Arrays.asList(field, new Field("id"))));
		assertEquals(Field.encodeHBaseFieldName("cf2:c"), new FieldValue("cf2:c", "v").getFieldName());
	}
}
