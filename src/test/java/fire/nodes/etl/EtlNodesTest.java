/*
 * Exercises the ETL nodes one at a time. chain builds a small workflow around one node class and
 * its field settings, and run executes it and returns JSON output. The helpers texts and table
 * pull text or CSV lines out of that output for exact comparison. Expected values come from the
 * four people rows, so each test also serves as a worked example of the node's rule.
 */
package fire.nodes.etl;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.table;
import static fire.TestWorkflows.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Each node in a workflow that reads examples/people.csv and prints the node's result.
 */
public class EtlNodesTest {

	/**
	 * Bundles the expected header and data lines into a list, so they compare element by element
	 * with what table returns.
	 */
	private static List<String> rows(String... rows) {
		return Arrays.asList(rows);
	}

	@Test
	public void caseWhenAddsNestedCaseColumn() throws Exception {
		// Conditions are tried in list order, so Carol at 45 matches age >= 40 first and gets
		// senior, while Alice at 34 falls through to adult. Bob at 17 matches none and takes
		// finallyElse. Each value is a JSON string holding a quoted SQL literal.
		List<JsonNode> out = chain("fire.nodes.etl.NodeCaseWhen", "whenConditions", "[\"age >= 40\",\"age >= 18\"]",
				"values", "[\"\\\"senior\\\"\",\"\\\"adult\\\"\"]", "finallyElse", "\"minor\"", "outputCol", "grp").run();
		assertEquals(rows("id,name,age,ip,joined,grp", "1,Alice,34,8.8.8.8,2021-03-14 09:26:53.0,adult",
				"2,Bob,17,81.2.69.160,2022-11-02 18:05:00.0,minor", "3,Carol,45,null,2020-01-30 23:59:59.0,senior",
				"4,Dan,29,10.0.0.1,2023-07-04 12:00:00.0,adult"), table(out, 3));
	}

	@Test
	public void castColumnTypeReplacesOrAddsColumn() throws Exception {
		// With replaceExistingCols true, the cast column moves to the end of the header and 34
		// becomes 34.0.
		List<String> replaced = table(chain("fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"age\"]",
				"outputColType", "DOUBLE", "replaceExistingCols", "true").run(), 3);
		assertEquals("id,name,ip,joined,age", replaced.get(0));
		assertEquals("1,Alice,8.8.8.8,2021-03-14 09:26:53.0,34.0", replaced.get(1));

		// With replaceExistingCols false, the original age stays and a copy named age-new is
		// appended. Here it is cast to STRING, so 17 prints unchanged.
		List<String> added = table(chain("fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"age\"]",
				"outputColType", "STRING", "replaceExistingCols", "false").run(), 3);
		assertEquals("id,name,age,ip,joined,age-new", added.get(0));
		assertEquals("2,Bob,17,81.2.69.160,2022-11-02 18:05:00.0,17", added.get(2));

		// A column missing from the input, weight, must make run throw.
		assertThrows(Exception.class, () -> chain("fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"weight\"]").run());
	}

	@Test
	public void countOutputsRowCountAndPassesRowsOn() throws Exception {
		List<JsonNode> out = chain("fire.nodes.etl.NodeCount", "variable", "people").run();
		// Text entry 2 holds the row count 4 and entry 0 is named after the variable. The table
		// still has the header plus all four rows, so counting passes the data on intact.
		assertEquals(rows("4"), texts(out, 2));
		assertEquals("people", out.get(0).get("name").asText());
		assertEquals(5, table(out, 3).size());
	}

	@Test
	public void dateTimeFieldExtractAddsFieldColumns() throws Exception {
		List<String> table = table(chain("fire.nodes.etl.NodeDateTimeFieldExtract", "inputCol", "joined",
				"extractYear", "true", "extractHour", "true", "extractWeekOfYear", "true").run(), 3);
		// New columns are named after the input column plus a suffix and appear in the order year,
		// hour, week of year. 2021-03-14 09:26:53 gives 2021, hour 9 and week 10.
		assertEquals("id,name,age,ip,joined,joined_year,joined_hour,joined_weekofyear", table.get(0));
		assertEquals("1,Alice,34,8.8.8.8,2021-03-14 09:26:53.0,2021,9,10", table.get(1));
	}

	@Test
	public void dropColumnsRemovesThem() throws Exception {
		List<String> table = table(chain("fire.nodes.etl.NodeDropColumns", "dropCols", "[\"ip\",\"joined\"]").run(), 3);
		assertEquals(rows("id,name,age", "1,Alice,34", "2,Bob,17", "3,Carol,45", "4,Dan,29"), table);
	}

	@Test
	public void filterByStringLengthKeepsLengthsInRange() throws Exception {
		// Equal bounds of 3 keep only names of exactly three letters, Bob and Dan; Alice and Carol
		// have five.
		List<String> table = table(chain("fire.nodes.etl.NodeFilterByStringLength", "inputCol", "name",
				"minLength", "3", "maxLength", "3").run(), 3);
		assertEquals(rows("id,name,age,ip,joined", "2,Bob,17,81.2.69.160,2022-11-02 18:05:00.0",
				"4,Dan,29,10.0.0.1,2023-07-04 12:00:00.0"), table);

		// A minimum above the maximum fails with a fixed message, trailing space included. A
		// negative minimum fails with the not-a-valid-number message instead.
		Exception ex = assertThrows(Exception.class, () -> chain("fire.nodes.etl.NodeFilterByStringLength",
				"inputCol", "name", "minLength", "4", "maxLength", "2").run());
		assertEquals("maxLength value should be greater than minLength value ", ex.getMessage());
		ex = assertThrows(Exception.class, () -> chain("fire.nodes.etl.NodeFilterByStringLength",
				"inputCol", "name", "minLength", "-1", "maxLength", "2").run());
		assertEquals("exception: minLength Value and/or maxLength Value is not a valid number.", ex.getMessage());
	}

	@Test
	public void findAndReplaceUsingRegexReplacesMatches() throws Exception {
		// Each lowercase vowel becomes an underscore, so Alice turns into Al_c_ with the capital A
		// kept. The rewritten name column is moved to the end.
		List<String> table = table(chain("fire.nodes.etl.NodeFindAndReplaceUsingRegex", "inputCols", "[\"name\"]",
				"searchPattern", "[aeiou]", "replacePattern", "_").run(), 3);
		assertEquals("id,age,ip,joined,name", table.get(0));
		assertEquals("1,34,8.8.8.8,2021-03-14 09:26:53.0,Al_c_", table.get(1));
	}

	@Test
	public void geoIpAddsCountryOfAddress() throws Exception {
		List<String> table = table(chain("fire.nodes.etl.NodeGeoIP_Old", "path", "/usr/share/GeoIP/GeoIP.dat",
				"ipCol", "ip", "geoCol", "country").run(), 3);
		assertEquals(rows("id,name,age,ip,joined,country", "1,Alice,34,8.8.8.8,2021-03-14 09:26:53.0,United States",
				"2,Bob,17,81.2.69.160,2022-11-02 18:05:00.0,United Kingdom", "3,Carol,45,null,2020-01-30 23:59:59.0,null",
				"4,Dan,29,10.0.0.1,2023-07-04 12:00:00.0,null"), table);
	}
}
