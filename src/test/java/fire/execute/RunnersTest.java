/*
 * Each test starts a local HTTP server on a free port that records every request body. It then
 * runs one command-line runner with that server's URL as the postback address and checks the
 * recorded posts: the count text, the job id, and the last column of the table posted by node 4.
 * WorkflowExecuteFromFile runs in a child JVM where its exit status is checked, and in-process
 * otherwise. The expected adult values depend on the adultAge variable given to each run.
 */
package fire.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The three command-line runners on examples/workflow.json, posting to a web server made here.
 */
public class RunnersTest {
	private HttpServer server;
	/**
	 * Synchronized because server handler threads add posts while the test thread reads them.
	 */
	private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
	private String url;

	@BeforeEach
	public void startPostbackServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building url.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/messageFromSparkJob";
	}

	@AfterEach
	public void stopPostbackServer() {
		server.stop(0);
	}

	/** The "adult" column of the PrintNRows table that was posted. */
	private String adults() throws Exception {
		for (String post : posts) {
			if (post.contains("\"table\"")) {
				List<String> rows = TestWorkflows.table(TestWorkflows.parse(Collections.singletonList(post)), 4);
				StringBuilder adults = new StringBuilder();
				// Takes the last cell of each row, header included, so "adult 1 0 1 0" is the
				// header followed by four row values.
				rows.forEach(row -> adults.append(row.substring(row.lastIndexOf(',') + 1)).append(' '));
				return adults.toString().trim();
			}
		}
		throw new AssertionError("no table posted: " + posts);
	}

	/** The exit status of WorkflowExecuteFromFile run in a JVM of its own. */
	private int fromFile(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		// The child gets the test JVM's own arguments, so it runs under the same settings.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		Collections.addAll(command, "-cp", System.getProperty("java.class.path"), WorkflowExecuteFromFile.class.getName());
		Collections.addAll(command, args);
		// The child's output and errors go to target/fromfile.log; waitFor blocks until the child
		// exits and returns its status.
		return new ProcessBuilder(command).redirectOutput(new File("target/fromfile.log")).redirectErrorStream(true).start().waitFor();
	}

	@Test
	public void fromFileRunsTheWorkflowAndPostsEachOutput() throws Exception {
		assertEquals(0, fromFile("-w", "examples/workflow.json", "-u", url, "-j", "job-9", "-v", "adultAge=30"));
		assertTrue(posts.get(0).contains("\"text\":\"4\""), posts.toString());
		assertTrue(posts.get(0).contains("\"jobId\":\"job-9\""), posts.toString());
		assertEquals("adult 1 0 1 0", adults());

		posts.clear();
		// Without -w the runner posts exactly one failure message; it runs in this JVM, so the
		// check also shows that it returns instead of ending the process.
		WorkflowExecuteFromFile.main(new String[] { "-u", url });
		assertEquals(1, posts.size());
		assertTrue(posts.get(0).contains("\"type\":\"failure\",\"id\":0,\"name\":null,\"text\":\"Workflow JSON file not specified\""), posts.get(0));

		// a workflow that fails ends the job with status 1
		assertEquals(1, fromFile("-w", "examples/missing.json", "-u", url));
	}

	@Test
	public void fromJsonRunsHtmlEscapedJson() throws Exception {
		String json = new String(java.nio.file.Files.readAllBytes(new File("examples/workflow.json").toPath()));
		// The file's JSON is Java-escaped and then HTML-escaped, so the runner must undo both
		// before the workflow parses.
		WorkflowExecuteFromJson.main(new String[] { "-w", StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeJava(json)), "-u", url, "-v", "adultAge=40" });
		assertEquals("adult 0 0 1 0", adults());
	}

	@Test
	public void databricksRunsTheWorkflowFileOnTheRunningSession() throws Exception {
		// Makes the runner's Spark session run locally.
		System.setProperty("spark.master", "local[*]");
		// Arguments are positional: the postback URL and job id first, then the variables and the
		// workflow file's absolute path last.
		WorkflowExecuteDatabricks.main(new String[] { url, "job-db", "false", "alice", "adultAge=18",
				new File("examples/workflow.json").getAbsolutePath() });
		// With adultAge=18 a third row counts as adult compared with the adultAge=30 run.
		assertEquals("adult 1 0 1 1", adults());
		assertTrue(posts.get(0).contains("\"jobId\":\"job-db\""), posts.toString());
	}
}
