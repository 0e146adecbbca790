/*
 * Checks the workflow engine on workflows built by TestWorkflows. load turns the UI JSON into a
 * Workflow, applying variables along the way. The tests then inspect node fields and links, the
 * schema each node receives, the parameters upstream nodes offer, and the PySpark script the
 * workflow emits. The last test compiles that script with python3, so that interpreter must be on
 * the path.
 */
package fire.workflowengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.execute.WorkflowExecuteUI;
import fire.nodes.etl.NodeCastColumnType;
import fire.nodes.etl.NodeDropColumns;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.nodes.validation.NodeSchemaValidation;
import fire.workflowui.WorkflowSerializer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class WorkflowEngineTest {

	/**
	 * The vars string is applied during conversion, on top of the parameters declared in the
	 * workflow JSON.
	 */
	private static Workflow load(TestWorkflows workflow, String vars) throws Exception {
		return WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflow.json(), vars);
	}

	@Test
	public void fieldsAreConvertedAndVariablesReplaced() throws Exception {
		// The workflow declares first=a and second=b, but load passes second=c, which wins.
		// ${third} has no value anywhere and stays as written. The unknown field noSuchField
		// checks that conversion does not fail on it.
		Workflow workflow = load(new TestWorkflows().parameters("first=a second=b")
				.node(1, "fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"${first}\",\"${second}\",\"${third}\"]",
						"outputColType", "DOUBLE", "replaceExistingCols", "false", "noSuchField", "x")
				.node(2, "fire.nodes.etl.NodeDropColumns", "dropCols", "ip")
				.node(3, "fire.nodes.ml.NodePrintFirstNRows", "n", "5", "title", "")
				.node(4, "fire.nodes.validation.NodeSchemaValidation", "validation", "id,INTEGER,true,${second}")
				.edge(1, 2).edge(2, 3).edge(3, 4), "second=c");

		NodeCastColumnType cast = (NodeCastColumnType) workflow.getNode(1);
		assertArrayEquals(new String[] { "a", "c", "${third}" }, cast.inputCols);
		assertEquals(FireSchema.Type.DOUBLE, cast.outputColType);
		assertFalse(cast.replaceExistingCols);
		// A plain value for an array field, ip, becomes a one-element array.
		assertArrayEquals(new String[] { "ip" }, ((NodeDropColumns) workflow.getNode(2)).dropCols);
		assertEquals(5, ((NodePrintFirstNRows) workflow.getNode(3)).n);
		assertEquals("", ((NodePrintFirstNRows) workflow.getNode(3)).title);
		assertEquals("id,INTEGER,true,c", ((NodeSchemaValidation) workflow.getNode(4)).getValidation());
		// Edges fill both directions of the links: node 1 lists node 2 as next, and node 4 lists
		// node 3 as previous.
		assertEquals(Arrays.asList(workflow.getNode(2)), workflow.getNode(1).nextNodes);
		assertEquals(Arrays.asList(workflow.getNode(3)), workflow.getNode(4).prevNodes);
	}

	@Test
	public void outputSchemasFollowTheChainFromTheDataset() throws Exception {
		Workflow workflow = load(new TestWorkflows().people(1)
				.node(2, "fire.nodes.etl.NodeCaseWhen", "whenConditions", "[\"age > 18\"]", "values", "[\"\\\"adult\\\"\"]", "outputCol", "grp")
				.node(3, "fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"age\"]", "outputColType", "DOUBLE")
				.node(4, "fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"id\"]", "outputColType", "LONG", "replaceExistingCols", "false")
				.node(5, "fire.nodes.etl.NodeDateTimeFieldExtract", "inputCol", "joined", "extractYear", "true", "extractSecond", "true")
				.node(6, "fire.nodes.etl.NodeDropColumns", "dropCols", "[\"ip\",\"\"]")
				.node(7, "fire.nodes.etl.NodeGeoIP_Old", "geoCol", "country")
				.node(8, "fire.nodes.validation.NodeSchemaValidation", "validation", "email,STRING,true,x\nzip,STRING,false,0")
				.print(9).edge(1, 2).edge(2, 3).edge(3, 4).edge(4, 5).edge(5, 6).edge(6, 7).edge(7, 8).edge(8, 9), "");

		// Node 1 is the dataset with nothing before it, so it has no input schema.
		assertNull(workflow.getInputSchema(workflow, 1));
		// The schema is requested twice to show that repeated calls return the same columns rather
		// than building on the first call's result.
		for (int call = 0; call < 2; call++) {
			FireSchema schema = workflow.getInputSchema(workflow, 9).get(0);
			// Traced through the chain: CaseWhen appends grp, and the first cast makes age DOUBLE
			// in place. The second cast appends id-new as LONG, and the extract appends
			// joined_year and joined_second. The drop removes ip and ignores the empty name, and
			// the country node appends country. Validation appends only email, whose entry has
			// true in its third field, not zip.
			assertEquals(Arrays.asList("id", "name", "age", "joined", "grp", "id-new", "joined_year", "joined_second", "country", "email"),
					Arrays.asList(schema.getColNames()));
			assertEquals("[INTEGER, STRING, DOUBLE, TIMESTAMP, STRING, LONG, INTEGER, INTEGER, STRING, STRING]",
					Arrays.toString(schema.getColTypes()));
		}
		// Node 3's input is node 2's output, which comes before its own cast, so age is still
		// INTEGER there.
		assertEquals(FireSchema.Type.INTEGER, workflow.getInputSchema(workflow, 3).get(0).getColTypes()[2]);
	}

	@Test
	public void countOffersItsParameterToTheNodesAfterIt() throws Exception {
		Workflow workflow = load(TestWorkflows.chain("fire.nodes.etl.NodeCount"), "");
		// The count node offers nothing to itself; only node 3 after it sees the parameter.
		assertTrue(workflow.getParametersOfNode(workflow, 2).parameters.isEmpty());
		FireParameters parameters = workflow.getParametersOfNode(workflow, 3);
		assertEquals(1, parameters.parameters.size());
		FireParameters.FireParameter count = parameters.parameters.get(0);
		// The parameter records the producing node 2, the name count since no variable was set,
		// type INTEGER and default 0.
		assertEquals("2 count INTEGER 0", count.nodeId + " " + count.name + " " + count.type + " " + count.defaultValue);
	}

	@Test
	public void generatedPysparkCodeCompilesAsPython() throws Exception {
		Workflow workflow = load(new TestWorkflows().node(1, "fire.nodes.dataset.NodeDatasetCSV", "path", "examples/people.csv", "header", "true",
				"outputColNames", "[\"id\",\"name\",\"age\",\"ip\",\"joined$\"]", "outputColTypes", TestWorkflows.PEOPLE_TYPES,
				"outputColFormats", "[\"\",\"\",\"\",\"\",\"yyyy-MM-dd HH:mm:ss\"]", "dropSpecialCharacterInColumnName", "true")
				.node(2, "fire.nodes.etl.NodeCaseWhen", "whenConditions", "[\"age > 18\",\"age > 60\"]", "values", "[\"\\\"adult\\\"\",\"\\\"senior\\\"\"]", "finallyElse", "\"minor\"", "outputCol", "grp")
				.node(3, "fire.nodes.etl.NodeCastColumnType", "inputCols", "[\"age\",\"id\"]", "outputColType", "DOUBLE", "replaceExistingCols", "false")
				.node(4, "fire.nodes.etl.NodeDateTimeFieldExtract", "inputCol", "joined", "extractYear", "true", "extractMonth", "true")
				.node(5, "fire.nodes.etl.NodeFindAndReplaceUsingRegex", "inputCols", "[\"name\",\"ip\"]", "searchPattern", "\\.", "replacePattern", "-")
				.print(6).edge(1, 2).edge(2, 3).edge(3, 4).edge(4, 5).edge(5, 6), "");
		// minAge is not used by any node; it only checks that parameters are written into the
		// script as Python string assignments.
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties("minAge=18");
		String code = workflow.generatePysparkCode(parameters).toString();
		assertTrue(code.contains("minAge = \"18\""), code);
		// The column joined$ is backquoted in the DDL schema string, and the timestamp format
		// given for that column becomes a reader option.
		assertTrue(code.contains("df_1 = spark.read.options(**{\"sep\":\",\",\"header\":\"true\",\"timestampFormat\":\"yyyy-MM-dd HH:mm:ss\"})"
				+ ".schema(\"id INT,name STRING,age INT,ip STRING,`joined$` TIMESTAMP\").csv(\"examples/people.csv\")\n"), code);
		// dropSpecialCharacterInColumnName becomes a rename that strips every character other than
		// letters, digits and underscore, so joined$ reaches later nodes as joined.
		assertTrue(code.contains("df_1 = df_1.toDF(*[re.sub(\"[^A-Za-z0-9_]\", \"\", c) for c in df_1.columns])"), code);
		// With replaceExistingCols false, both casts are chained on one frame, each appending a
		// -new column.
		assertTrue(code.contains("df_cast = df_2.withColumn(\"age-new\", df_2[\"age\"].cast(DoubleType())).withColumn(\"id-new\", df_2[\"id\"].cast(DoubleType()))\n"), code);
		// Patterns are emitted as raw triple-quoted strings, so the backslash in the pattern
		// reaches Spark unchanged.
		assertTrue(code.contains("F.regexp_replace(\"name\",r\"\"\"\\.\"\"\",r\"\"\"-\"\"\")"), code);
		// The final select must appear before the print node's show(20) call.
		assertTrue(code.indexOf("df_5=df_4.select(\"*\"") < code.indexOf("df_5.show(20)"), code);

		File file = File.createTempFile("workflow", ".py");
		Files.write(file.toPath(), code.getBytes());
		// py_compile only parses and byte-compiles the script, so an exit code of 0 proves valid
		// Python syntax without needing Spark.
		Process python = new ProcessBuilder("python3", "-m", "py_compile", file.getPath()).inheritIO().start();
		assertEquals(0, python.waitFor(), code);
	}
}
