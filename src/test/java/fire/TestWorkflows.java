/*
 * A fluent builder that accumulates one Jackson ObjectNode in the shape WorkflowUI reads: nodes
 * with string ids and name/value field pairs, and edges with string ends. It then hands out the
 * JSON text, or runs it with WorkflowExecuteUI.execute on a fresh WorkflowContext. The static
 * helpers parse the JSON messages a run produces and pick out one node's table rows or texts by
 * node id. Builder methods return this so calls chain, and the nodes and edges arrays are created
 * on first use.
 */
package fire;

import fire.execute.WorkflowExecuteUI;
import fire.workflowengine.WorkflowContext;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds workflow JSON as the web front end writes it, and runs it as the runners do.
 */
public class TestWorkflows {
	public static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Names and types line up by position and are written as JSON arrays, which WorkflowSerializer
	 * turns into String[] fields.
	 */
	public static final String PEOPLE_COLS = "[\"id\",\"name\",\"age\",\"ip\",\"joined\"]";
	public static final String PEOPLE_TYPES = "[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\",\"TIMESTAMP\"]";

	private final ObjectNode workflow = MAPPER.createObjectNode().put("name", "test").put("uuid", "t-1");

	/** fields: name, value, name, value, ... */
	public TestWorkflows node(int id, String nodeClass, String... fields) {
		// Each node is named "node" plus its id, for example "node2".
		ObjectNode node = array("nodes").addObject().put("id", String.valueOf(id)).put("name", "node" + id)
				.put("nodeClass", nodeClass);
		ArrayNode fieldsJson = node.putArray("fields");
		// fields must have an even length; a name left without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			fieldsJson.addObject().put("name", fields[i]).put("value", fields[i + 1]);
		}
		return this;
	}

	/** The CSV node reading examples/people.csv with its schema. */
	public TestWorkflows people(int id) {
		return csv(id, "examples/people.csv", PEOPLE_COLS, PEOPLE_TYPES);
	}

	public TestWorkflows csv(int id, String path, String cols, String types) {
		// Every value, "true" included, is stored as a string and converted when the workflow is
		// read.
		return node(id, "fire.nodes.dataset.NodeDatasetCSV", "path", path, "header", "true", "outputColNames", cols,
				"outputColTypes", types);
	}

	public TestWorkflows print(int id) {
		// Prints the first 20 rows.
		return node(id, "fire.nodes.ml.NodePrintFirstNRows", "n", "20");
	}

	public TestWorkflows edge(int source, int target) {
		array("edges").addObject().put("source", String.valueOf(source)).put("target", String.valueOf(target));
		return this;
	}

	public TestWorkflows parameters(String parameters) {
		workflow.put("parameters", parameters);
		return this;
	}

	/** people(1) -> the node (2) -> print(3) */
	public static TestWorkflows chain(String nodeClass, String... fields) {
		// The ids are fixed, so tests read the middle node's output as node 2 and the printed
		// table as node 3.
		return new TestWorkflows().people(1).node(2, nodeClass, fields).print(3).edge(1, 2).edge(2, 3);
	}

	private ArrayNode array(String name) {
		// An existing array is reused, so repeated node and edge calls append instead of
		// replacing.
		return workflow.has(name) ? (ArrayNode) workflow.get(name) : workflow.putArray(name);
	}

	public String json() {
		return workflow.toString();
	}

	/** Runs the workflow locally and returns the messages of its nodes. */
	public List<JsonNode> run() throws Exception {
		WorkflowContext context = new WorkflowContext();
		WorkflowExecuteUI.execute(json(), context, false);
		// Each message the run left in the context is one JSON string.
		return parse(context.messages);
	}

	public static List<JsonNode> parse(List<String> messages) throws Exception {
		List<JsonNode> result = new ArrayList<>();
		for (String message : messages) {
			result.add(MAPPER.readTree(message));
		}
		return result;
	}

	/** The table a node output, as "a,b,c" lines; header first. */
	public static List<String> table(List<JsonNode> messages, int nodeId) {
		for (JsonNode message : messages) {
			// Every message must carry "type" and "id"; only the first table message from the node
			// is used.
			if (message.get("type").asText().equals("table") && message.get("id").asInt() == nodeId) {
				List<String> rows = new ArrayList<>();
				// Cells are joined by commas without escaping, so a row ["1","Ann"] becomes
				// "1,Ann".
				for (JsonNode row : message.get("cellValues")) {
					List<String> cells = new ArrayList<>();
					row.forEach(cell -> cells.add(cell.asText()));
					rows.add(String.join(",", cells));
				}
				return rows;
			}
		}
		// The error lists every message, so a failing test shows what was produced.
		throw new AssertionError("no table from node " + nodeId + " in " + messages);
	}

	/** The texts a node output. */
	public static List<String> texts(List<JsonNode> messages, int nodeId) {
		List<String> texts = new ArrayList<>();
		for (JsonNode message : messages) {
			// Texts from any message type are collected in order; the list is empty when the node
			// produced none.
			if (message.get("id").asInt() == nodeId && message.has("text")) {
				texts.add(message.get("text").asText());
			}
		}
		return texts;
	}
}
