/*
 * Checks how Super CSV's `CsvListReader` parses a single line. Each test builds a preference with
 * `"` as the quote, a comma delimiter and "\n" as end of line, then reads one row with `read()`.
 * The cases cover an unquoted empty field, all-quoted fields, and a long row mixing quoted empty,
 * blank and non-ASCII values. The last test checks a trailing-comma string without parsing.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class BulkloadCSVTest
{

	@Test
	public void csvformattest1() throws IOException
	{
		// The builder takes the delimiter as an `int`, so the comma `char` is widened here.
		int separatorChar = ",".toCharArray()[0];
		CsvPreference CSV_PREFERENCE = new CsvPreference.Builder('"',
				separatorChar, "\n").build();
		StringReader reader = new StringReader("a1,a2,,a4");
		CsvListReader csvReader = new CsvListReader(reader, CSV_PREFERENCE);

		List<String> readList = csvReader.read();
		String[] fields = readList.toArray(new String[] {});
		for (String field : fields)
		{
			System.out.println(field);
		}
		Assert.assertEquals(4, fields.length);
		// The empty field between the second and third commas is counted, and the assertion shows
		// it is read as null, not as an empty string.
		Assert.assertTrue(null == fields[2]);
	}

	@Test
	public void csvformattest2() throws IOException
	{
		int separatorChar = ",".toCharArray()[0];
		CsvPreference CSV_PREFERENCE = new CsvPreference.Builder('"',
				separatorChar, "\n").build();
		StringReader reader = new StringReader(
				"\"AAAA\",\"BBBB\",\"CCCC\",\"DDDD\"");
		CsvListReader csvReader = new CsvListReader(reader, CSV_PREFERENCE);

		List<String> readList = csvReader.read();
		for (String read : readList)
		{
			System.out.println(read);
		}
		// The quotes are removed; each value prints as its letters alone.
		Assert.assertEquals(4, readList.size());
	}

	@Test
	public void csvformattestChinese() throws IOException
	{
		int separatorChar = ",".toCharArray()[0];
		CsvPreference CSV_PREFERENCE = new CsvPreference.Builder('"',
				separatorChar, "\n").build();
		StringReader reader = new StringReader(
				"\"79451469173\",\"2 Mar 2016 13:38:57 CST\",\"2 Mar 2016 13:38:57 CST\",\" \",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\u81fa\u5317\u5e02\u653f\u5e9c\",\"C0970912\"");
		CsvListReader csvReader = new CsvListReader(reader, CSV_PREFERENCE);

		List<String> readList = csvReader.read();
		for (String read : readList)
		{
			System.out.println(read);
		}
		// Quoted empty values and the quoted single space each count as a field, giving 13 for
		// this row.
		Assert.assertEquals(13, readList.size());
	}
	
	@Test
    public void test(){
        String value = "AAA,BBB,AAA,";
        StringBuilder row = new StringBuilder();
        
        // For a value ending in a comma, the code appends a space so the trailing field has
        // content: "AAA,BBB,AAA," becomes "AAA,BBB,AAA, ". Nothing is asserted; the result is only
        // printed.
        if (value.toString().endsWith(","))
        {
        	System.out.println("true");
            row.append(value).append(" ");
            System.out.println(row.toString());
        }
	}
}
