/*
 * Starts HttpServerMain in a child JVM on a free port, with target/httpserver as its working
 * directory, and polls it with f=hello until it answers success. It then starts a local postback
 * server to record job messages. Each test posts form requests that name a function in f and
 * compares the text or JSON answers: file operations, Hive DDL and catalog queries, node schemas,
 * PySpark code, synchronous and asynchronous runs, and path sampling. The child and its metastore
 * live across all tests, so state such as table t is shared, and stop is ordered last because it
 * ends the server. Request failures come back as exception text, not as throws, so assertions show
 * them.
 */
package fire.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

/**
 * The server started as the README starts it, in a JVM of its own (so that its Spark session, with
 * Hive support, is the first there; its metastore is made in target/httpserver), driven over HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HttpServerTest {
	/**
	 * An absolute path, so paths sent in requests match what the server resolves from its own
	 * working directory.
	 */
	private static final File WORK = new File("target/httpserver").getAbsoluteFile();
	private static final String PEOPLE = new File("examples/people.csv").getAbsolutePath();
	private static Process server;
	private static String url;
	private static HttpServer postback;
	private static final List<String> posts = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	public static void start() throws Exception {
		// Deleted and recreated, so files and metastore data from an earlier run cannot change
		// answers.
		FileUtils.deleteDirectory(WORK);
		WORK.mkdirs();
		int port;
		// Opening port 0 yields a free port number; the socket is closed before the child binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		Collections.addAll(command, "-cp", System.getProperty("java.class.path"), HttpServerMain.class.getName(), String.valueOf(port));
		server = new ProcessBuilder(command).directory(WORK).redirectOutput(new File(WORK, "server.log")).redirectErrorStream(true).start();
		url = "http://localhost:" + port + "/";
		// Polls every 200 ms for at most 300 tries, about 60 seconds. It fails early if the child
		// has died. While the port is closed, post returns exception text, so the loop keeps
		// waiting.
		for (int i = 0; !"success".equals(post("f", "hello")); i++) {
			assertTrue(i < 300 && server.isAlive(), "the server did not start");
			Thread.sleep(200);
		}
		postback = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		postback.createContext("/", exchange -> {
			posts.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		postback.start();
	}

	@AfterAll
	public static void end() {
		// Forcible, because the stop test may not have run or may have failed.
		server.destroyForcibly();
		postback.stop(0);
	}

	private static String request(String path, String contentType, String body, String... headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
			// Headers are passed as name/value pairs.
			for (int i = 0; i < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			// With no body the request is a GET; setDoOutput turns it into a POST.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Reading the response sends the request; a status of 400 or above throws IOException,
			// which comes back as text below.
			return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return ex.toString();
		}
	}

	/** keys and values: name, value, ... */
	private static String post(String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Values are URL-encoded and names are not; for example ("content", "x=1&y") becomes
			// "content=x%3D1%26y".
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return request("", "application/x-www-form-urlencoded", body.toString());
	}

	/** A FireSchema's columns as "name:TYPE ..." */
	private static String cols(String fireSchemaJson) throws Exception {
		// colNames and colTypes are parallel arrays; {"colNames":["id"],"colTypes":["INTEGER"]}
		// gives "id:INTEGER".
		JsonNode schema = TestWorkflows.MAPPER.readTree(fireSchemaJson);
		StringBuilder cols = new StringBuilder();
		for (int i = 0; i < schema.get("colNames").size(); i++) {
			cols.append(i == 0 ? "" : " ").append(schema.get("colNames").get(i).asText()).append(':')
					.append(schema.get("colTypes").get(i).asText());
		}
		return cols.toString();
	}

	/**
	 * Writes the text into WORK and returns the file's path for use in requests.
	 */
	private static String file(String name, String text) throws Exception {
		File file = new File(WORK, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void answersGetHelloUnknownAndErrors() throws Exception {
		// The GET answer lists the request headers as "Name = [values]" lines, with the name as
		// X-probe, and ends with the path and query.
		String get = request("echo?x=1", null, null, "X-Probe", "7");
		assertTrue(get.contains("X-probe = [7]\n") && get.endsWith("/echo?x=1"), get);
		assertEquals("nosuch not found", post("f", "nosuch"));
		// Unknown functions and missing files are answered as text, not as HTTP errors.
		assertEquals("Error : File " + WORK + "/none does not exist", post("f", "hdfs_openFile", "path", WORK + "/none"));
	}

	@Test
	public void fileFunctions() throws Exception {
		String d = WORK + "/files";
		assertEquals("true", post("f", "hdfs_createDir", "path", d));
		assertEquals(d + "/a.txt", post("f", "hdfs_writeToNewFileInDir", "path", d, "fileName", "a.txt", "content", "x=1&y"));
		// Writing an existing file answers an error instead of overwriting it.
		assertTrue(post("f", "hdfs_writeToNewFileInDir", "path", d, "fileName", "a.txt", "content", "").startsWith("Error : File already exists"));
		// The "=" and "&" in the content survive because post URL-encodes values.
		assertEquals("x=1&y", post("f", "hdfs_openFile", "path", d + "/a.txt"));
		assertEquals("true", post("f", "hdfs_uploadFile", "path", d + "/b.txt", "localPath", d + "/a.txt"));
		assertEquals("true", post("f", "hdfs_downloadFile", "path", d + "/b.txt", "localPath", WORK + "/down.txt"));
		assertEquals("x=1&y", FileUtils.readFileToString(new File(WORK, "down.txt"), StandardCharsets.UTF_8));
		assertEquals("true", post("f", "hdfs_renameFile", "path", d + "/b.txt", "newPath", d + "/c.txt"));
		// paths and newPaths are JSON arrays paired by position.
		assertEquals("true", post("f", "hdfs_renameMultipleFile", "paths", "[\"" + d + "/a.txt\",\"" + d + "/c.txt\"]",
				"newPaths", "[\"" + d + "/a2.txt\",\"" + d + "/c2.txt\"]"));
		// Octal 640 is checked below as the listing's "rw-r-----".
		assertEquals("true", post("f", "hdfs_changeFilePermission", "path", d + "/a2.txt", "permission", "640"));
		String owner = System.getProperty("user.name");
		// Uses the current user's name as the new owner.
		assertEquals("true", post("f", "hdfs_createDirAndSetOwnership", "path", d + "/sub", "userName", owner));
		String boundary = "b0undary";
		// A multipart upload to the root path. The target path and user come as request headers,
		// and the part named "file" carries the content "uploaded".
		assertEquals("File generated successfully", request("", "multipart/form-data; boundary=" + boundary, "--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u.txt\"\r\n\r\nuploaded\r\n--" + boundary + "--\r\n",
				"userName", owner, "path", d + "/sub/u.txt"));
		assertEquals("uploaded", post("f", "hdfs_openFile", "path", d + "/sub/u.txt"));
		JsonNode entries = TestWorkflows.MAPPER.readTree(post("f", "hdfs_listEntries", "path", d));
		// Names are sorted, so the comparison does not depend on listing order.
		assertEquals("a2.txt c2.txt sub", entries.findValuesAsText("name").stream().sorted().reduce((a, b) -> a + " " + b).get());
		assertEquals("rw-r-----", entries.findParent("permission").get("permission").asText());
		// The position of "sub" in the name list is also its position in the entries array.
		assertEquals(owner, entries.get(entries.findValuesAsText("name").indexOf("sub")).get("owner").asText());
		assertEquals("true", post("f", "hdfs_deleteFile", "path", d));
		// Deleting the directory removes its contents too, so the path no longer exists.
		assertEquals("false", post("f", "hdfs_isFileAvailable", "path", d));
	}

	@Test
	public void hiveFunctionsAndHiveNode() throws Exception {
		// Creates table t in the metastore under WORK; later requests in this test read it.
		assertEquals("success", post("f", "hive_executeDDL", "ddl", "CREATE TABLE t (id INT, name STRING)"));
		// The COALESCE(1) hint makes Spark write the two rows with a single partition.
		post("f", "hive_executeDDL", "ddl", "INSERT INTO t SELECT /*+ COALESCE(1) */ * FROM VALUES (1, 'Ann'), (2, 'Ben') AS v(id, name)");
		// A temporary view is created so the listing below shows that only the table t is
		// returned.
		post("f", "hive_executeDDL", "ddl", "CREATE TEMPORARY VIEW v AS SELECT 1 AS one");
		assertEquals("[\"default\"]", post("f", "hive_listAllDatabases"));
		assertEquals("[\"t\"]", post("f", "hive_listAllTables", "db", "default"));
		assertEquals("[[\"id\",\"int\"],[\"name\",\"string\"]]", post("f", "hive_getTableFields", "table", "t"));
		assertEquals("id:INTEGER name:STRING", cols(post("f", "hive_getTableSchema", "table", "t")));
		assertEquals("{\"colNames\":[\"id\",\"name\"],\"rows\":[[\"1\",\"Ann\"]]}", post("f", "hive_getTableRows", "table", "t", "numRows", "1"));
		String workflow = new TestWorkflows().node(1, "fire.nodes.hive.NodeHIVE", "table", "t", "db", "").print(2).edge(1, 2).json();
		// The output schema is one schema object; the input schema answer is an array of schemas,
		// of which the first is checked.
		assertEquals("id:INTEGER name:STRING", cols(post("f", "getOutputSchemaOfNode", "nodeId", "1", "workflowJson", workflow)));
		JsonNode input = TestWorkflows.MAPPER.readTree(post("f", "getInputSchemaOfNode", "nodeId", "2", "workflowJson", workflow));
		assertEquals("id:INTEGER name:STRING", cols(input.get(0).toString()));
		// Node 2 prints the table read by the HIVE node, header first.
		assertEquals(Arrays.asList("id,name", "1,Ann", "2,Ben"), TestWorkflows.table(executeSynchronously(workflow), 2));
	}

	@Test
	public void schemasOfNodesAndPysparkCode() throws Exception {
		String workflow = new TestWorkflows().csv(1, PEOPLE, TestWorkflows.PEOPLE_COLS, TestWorkflows.PEOPLE_TYPES)
				.node(2, "fire.nodes.etl.NodeCount").node(3, "fire.nodes.etl.NodeDropColumns", "dropCols", "[\"ip\",\"joined\"]")
				.print(4).edge(1, 2).edge(2, 3).edge(3, 4).json();
		// Node 1 has no incoming edge, and its input schema is answered as one empty schema.
		assertEquals("[{\"colNames\":[],\"colTypes\":[],\"colMLTypes\":[]}]", post("f", "getInputSchemaOfNode", "nodeId", "1", "workflowJson", workflow));
		JsonNode input = TestWorkflows.MAPPER.readTree(post("f", "getInputSchemaOfNode", "nodeId", "3", "workflowJson", workflow));
		assertEquals("id:INTEGER name:STRING age:INTEGER ip:STRING joined:TIMESTAMP", cols(input.get(0).toString()));
		// Node 4 sees the INTEGER parameter "count", default "0", that upstream node 2 provides.
		assertEquals("{\"parameters\":[{\"nodeId\":2,\"name\":\"count\",\"type\":\"INTEGER\",\"defaultValue\":\"0\"}]}",
				post("f", "getParametersOfNode", "nodeId", "4", "workflowJson", workflow));
		// dropCols removes ip and joined from the CSV schema.
		assertEquals("id:INTEGER name:STRING age:INTEGER", cols(post("f", "getOutputSchemaOfNode", "nodeId", "3", "workflowJson", workflow)));

		// Without outputColNames and outputColTypes, the schema is inferred from the file itself.
		String csv = new TestWorkflows().node(1, "fire.nodes.dataset.NodeDatasetCSV", "path", PEOPLE, "header", "true").print(2).edge(1, 2).json();
		assertEquals("id:INTEGER name:STRING age:INTEGER ip:STRING joined:TIMESTAMP", cols(post("f", "getOutputSchemaOfNode", "nodeId", "1", "workflowJson", csv)));
		String code = post("f", "generatePysparkCode", "workflowJson", csv);
		// The generated code reads the CSV with schema inference and shows 20 rows, the print
		// node's n.
		assertTrue(code.contains("\"inferSchema\":\"true\"}).csv(\"" + PEOPLE + "\")") && code.contains("df_1.show(20)"), code);

		new File(WORK, "stream").mkdirs();
		// The file has no header, so the columns are named _c0 and _c1.
		file("stream/s.csv", "1,a\n2,b\n");
		String streaming = new TestWorkflows().node(1, "fire.nodes.structuredstreaming.NodeStructuredStreamingCSV", "path", WORK + "/stream")
				.print(2).edge(1, 2).json();
		assertEquals("_c0:INTEGER _c1:STRING", cols(post("f", "getOutputSchemaOfNode", "nodeId", "1", "workflowJson", streaming)));

		// A HANA-style DDL; by the assertion below, NVARCHAR maps to STRING, DECIMAL to DOUBLE and
		// SECONDDATE to TIMESTAMP.
		String sql = file("create.sql", "CREATE COLUMN TABLE \"S\".\"T\" (\"ID\" INTEGER CS_INT NOT NULL, \"NAME\" NVARCHAR(100),"
				+ " \"AMOUNT\" DECIMAL(10,2), \"AT\" SECONDDATE, PRIMARY KEY (\"ID\")) UNLOAD PRIORITY 5");
		String hana = new TestWorkflows().node(1, "fire.nodes.dataset.NodeReadHANACSVDump", "path", file("t.csv", "1,\"Ann\",2.5,2020-01-01 10:00:00\n"),
				"hdfsSqlFile", sql).print(2).edge(1, 2).json();
		assertEquals("ID:INTEGER NAME:STRING AMOUNT:DOUBLE AT:TIMESTAMP", cols(post("f", "getOutputSchemaOfNode", "nodeId", "1", "workflowJson", hana)));
		// The timestamp is printed with a trailing ".0".
		assertEquals(Arrays.asList("ID,NAME,AMOUNT,AT", "1,Ann,2.5,2020-01-01 10:00:00.0"), TestWorkflows.table(executeSynchronously(hana), 2));

		String excel = new TestWorkflows().node(1, "fire.nodes.dataset.NodeDatasetExcel", "path", excelFile(), "sheetName", "People",
				"header", "true").print(2).edge(1, 2).json();
		// The numeric cell is read as DOUBLE, so 31 prints as 31.0.
		assertEquals("name:STRING age:DOUBLE", cols(post("f", "getOutputSchemaOfNode", "nodeId", "1", "workflowJson", excel)));
		assertEquals(Arrays.asList("name,age", "Ann,31.0"), TestWorkflows.table(executeSynchronously(excel), 2));
	}

	/** people.xlsx: a first sheet, then the sheet People with a header row and one row. */
	private static String excelFile() throws Exception {
		File file = new File(WORK, "people.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			// The sheet "first" comes before People, so the result shows the sheet was picked by
			// name, not by position.
			workbook.createSheet("first").createRow(0).createCell(0).setCellValue("other");
			XSSFRow row = workbook.createSheet("People").createRow(0);
			row.createCell(0).setCellValue("name");
			row.createCell(1).setCellValue("age");
			row = workbook.getSheet("People").createRow(1);
			row.createCell(0).setCellValue("Ann");
			row.createCell(1).setCellValue(31);
			workbook.write(out);
		}
		return file.getPath();
	}

	private static List<JsonNode> executeSynchronously(String workflow) throws Exception {
		// The answer is a JSON array of strings, each itself a JSON message, so it is parsed
		// twice.
		String answer = post("f", "executeWorkflowLocallySynchronous", "nodeId", "1", "workflowJson", workflow);
		return TestWorkflows.parse(Arrays.asList(TestWorkflows.MAPPER.readValue(answer, String[].class)));
	}

	@Test
	public void executesWorkflows() throws Exception {
		TestWorkflows workflow = new TestWorkflows().csv(1, PEOPLE, TestWorkflows.PEOPLE_COLS, TestWorkflows.PEOPLE_TYPES)
				.node(2, "fire.nodes.etl.NodeCount").edge(1, 2);
		// NodeCount posts the row count of people.csv, 4, as text.
		assertEquals(Arrays.asList("4"), TestWorkflows.texts(executeSynchronously(workflow.json()), 2));

		String streaming = new TestWorkflows().node(1, "fire.nodes.structuredstreaming.NodeStructuredStreamingCSV", "path", WORK.getPath())
				.print(2).edge(1, 2).json();
		// The streaming workflow run synchronously gives one failure message and no output.
		List<JsonNode> refused = executeSynchronously(streaming);
		assertEquals(1, refused.size());
		assertEquals("failure", refused.get(0).get("type").asText());

		// The configuration sends the run's messages to the local postback server.
		String configuration = "{\"app_postMessageURL\":\"http://localhost:" + postback.getAddress().getPort() + "/messageFromSparkJob\"}";
		// The asynchronous call answers an empty string at once; its messages arrive later at the
		// postback server.
		assertEquals("", post("f", "executeWorkflowLocally", "jobid", "job-7", "configurationService", configuration,
				"workflowJson", workflow.json()));
		// Waits in 100 ms steps, at most about 30 seconds, for the first post.
		for (int i = 0; posts.isEmpty() && i < 300; i++) {
			Thread.sleep(100);
		}
		// The posted message carries the job id given in the request.
		assertEquals("{\"type\":\"text\",\"id\":2,\"name\":\"count\",\"text\":\"4\",\"jobId\":\"job-7\"}", posts.get(0));
	}

	@Test
	public void workflowRunKeepsItsTemporaryViewsToItself() throws Exception {
		String caseWhen = new TestWorkflows().csv(1, PEOPLE, TestWorkflows.PEOPLE_COLS, TestWorkflows.PEOPLE_TYPES)
				.node(2, "fire.nodes.etl.NodeCaseWhen", "whenConditions", "[\"age >= 40\"]", "values", "[\"1\"]", "outputCol", "senior")
				.print(3).edge(1, 2).edge(2, 3).json();
		// NodeCaseWhen appends the column "senior" after the CSV's columns.
		assertEquals("id,name,age,ip,joined,senior", TestWorkflows.table(executeSynchronously(caseWhen), 3).get(0));
		// A separate query cannot see the case-when view afterwards, so it answers
		// TABLE_OR_VIEW_NOT_FOUND.
		String select = post("f", "hive_executeDDL", "ddl", "SELECT * FROM fire_temp_table_case_when");
		assertTrue(select.startsWith("Error : [TABLE_OR_VIEW_NOT_FOUND]"), select);
	}

	@Test
	public void pathFunctions() throws Exception {
		// A semicolon-delimited file with "#" comment lines and spaces and parentheses in the
		// header names.
		String csv = file("p.csv", "# export\nfirst name;age (years);city\nAnn;31;Oslo\n# page 2\nBen;17;Rome\n");
		// Lines containing "#" are dropped, and special characters are removed from names, so "age
		// (years)" becomes "ageyears". The given schema makes ageyears DOUBLE, while the other
		// columns come back as STRING.
		assertEquals("firstname:STRING ageyears:DOUBLE city:STRING", cols(post("f", "schemaForPathJSON", "path", csv, "delimiter", ";",
				"header", "true", "filterLinesContaining", "#", "dropSpecialCharacterInColumnName", "true",
				"schema", "{\"colNames\":[\"ageyears\"],\"colTypes\":[\"DOUBLE\"],\"colMLTypes\":[\"NUMERIC\"]}")));
		JsonNode sample = TestWorkflows.MAPPER.readTree(post("f", "getSampleDataForPath", "path", PEOPLE, "header", "true"));
		assertEquals("[\"id\",\"name\",\"age\",\"ip\",\"joined\"]", sample.get("colNames").toString());
		// Sample cells are strings; an empty cell is JSON null and a timestamp ends in ".0".
		assertEquals("[\"3\",\"Carol\",\"45\",null,\"2020-01-30 23:59:59.0\"]", sample.get("rows").get(2).toString());
		assertEquals("\"CSV\"", post("f", "getDatasetTypeOfPath", "path", csv));
		new File(WORK, "json").mkdirs();
		// A directory holding a _SUCCESS marker and a part file is detected as a JSON dataset.
		file("json/_SUCCESS", "");
		file("json/part-0.json", "{\"a\":1}\n");
		assertEquals("\"JSON\"", post("f", "getDatasetTypeOfPath", "path", WORK + "/json"));
		assertEquals("{\"colNames\":[\"a\"],\"rows\":[[\"1\"]]}", post("f", "getSampleDataForPath", "path", WORK + "/json"));
		// The server's own log file is not recognised as a dataset.
		assertEquals("\"UNKNOWN\"", post("f", "getDatasetTypeOfPath", "path", WORK + "/server.log"));
		assertEquals("{\"app_postMessageURL\":\"u\",\"hive_JDBC_DB_URL\":null,\"fs_defaultFS\":\"file:///\"}",
				post("f", "inferClusterConfig", "configurationService", "{\"app_postMessageURL\":\"u\"}"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	public void stopEndsTheServer() throws Exception {
		assertEquals("stopped", post("f", "stop"));
		// The child must exit within 60 seconds, and with status 0.
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
