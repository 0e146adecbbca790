/*
 * Holds a workflow's nodes, linked through each node's prevNodes and nextNodes. execute starts
 * only the nodes without parents, and those nodes drive the rest through Node's hand-off.
 * getInputSchema and getParametersOfNode walk the prevNodes links backwards. tojson writes each
 * node's declared fields by reflection, along with one edge per nextNodes link.
 * generatePysparkCode emits a script header, one assignment per parameter, and each node's code in
 * dependency order.
 */
package fire.workflowengine;

import fire.context.JobContext;
import fire.workflowui.WorkflowSerializer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The nodes of a workflow, linked by its edges.
 */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String uuid;
	public ArrayList<Node> nodes = new ArrayList<>();

	/**
	 * A linear search that throws instead of returning null for an unknown id.
	 */
	public Node getNode(int id) {
		for (Node node : nodes) {
			if (node.id == id) {
				return node;
			}
		}
		throw new IllegalArgumentException("No node with id " + id + " in the workflow");
	}

	/**
	 * Runs the nodes that have no incoming edge, in id order; they hand their output on to the rest.
	 */
	public void execute(JobContext jobContext) throws Exception {
		// Each start node runs its whole reachable chain before the next start node begins. A node
		// with two start parents therefore runs during the second parent's turn.
		for (Node node : startNodes()) {
			node.execute(jobContext);
		}
	}

	private List<Node> startNodes() {
		List<Node> start = new ArrayList<>();
		for (Node node : nodes) {
			if (node.prevNodes.isEmpty()) {
				start.add(node);
			}
		}
		// Sorting by id makes the start order independent of the list's order.
		start.sort(Comparator.comparingInt(n -> n.id));
		return start;
	}

	/**
	 * The nodes in the order they run: a node comes after all its previous nodes.
	 */
	private List<Node> executionOrder() {
		// The list grows as it is walked. A next node is added only once all its parents are
		// already in the list, and it is added at the visit of its last-placed parent. For A→C and
		// B→C, the order is A, B, C.
		List<Node> order = new ArrayList<>(startNodes());
		for (int i = 0; i < order.size(); i++) {
			for (Node next : order.get(i).nextNodes) {
				if (!order.contains(next) && order.containsAll(next.prevNodes)) {
					order.add(next);
				}
			}
		}
		return order;
	}

	/**
	 * One schema per parent of the node, each a fresh object; null for a node with no parent.
	 */
	public ArrayList<FireSchema> getInputSchema(Workflow workflow, int nodeId) throws Exception {
		// The method recurses through the parents, recomputing shared ancestors on every path.
		Node node = getNode(nodeId);
		if (node.prevNodes.isEmpty()) {
			return null;
		}
		ArrayList<FireSchema> schemas = new ArrayList<>();
		for (Node parent : node.prevNodes) {
			ArrayList<FireSchema> parentInput = getInputSchema(workflow, parent.id);
			// A parent without parents gets an empty FireSchema. Any other parent gets only the
			// first of its own input schemas.
			FireSchema inputSchema = parentInput == null ? new FireSchema() : parentInput.get(0);
			schemas.add(parent.getOutputSchema(workflow, inputSchema));
		}
		return schemas;
	}

	public FireParameters getParametersOfNode(Workflow workflow, int nodeId) {
		// The walk is depth-first and adds each ancestor after its own ancestors, once each. For
		// A→B→C, asking about C gives A and then B.
		Set<Node> before = new LinkedHashSet<>();
		addPreviousNodes(getNode(nodeId), before);
		FireParameters fireParameters = new FireParameters();
		for (Node node : before) {
			// Each node may return a different object, and that object is what the next node
			// receives.
			fireParameters = node.addParametersOfNode(workflow, nodeId, fireParameters);
		}
		return fireParameters;
	}

	private void addPreviousNodes(Node node, Set<Node> before) {
		for (Node parent : node.prevNodes) {
			addPreviousNodes(parent, before);
			before.add(parent);
		}
	}

	public boolean isDatabricksWorkflow() {
		for (Node node : nodes) {
			if (node.getClass().getName().startsWith("fire.nodes.databricks.")) {
				return true;
			}
		}
		return false;
	}

	public String tojson() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode json = mapper.createObjectNode();
		json.put("name", name);
		json.put("uuid", uuid);
		ArrayNode nodesJson = json.putArray("nodes");
		ArrayNode edgesJson = json.putArray("edges");
		for (Node node : nodes) {
			ObjectNode nodeJson = nodesJson.addObject();
			// Ids are written as strings.
			nodeJson.put("id", String.valueOf(node.id));
			nodeJson.put("name", node.name);
			nodeJson.put("nodeClass", node.getClass().getName());
			ArrayNode fieldsJson = nodeJson.putArray("fields");
			// The walk runs from the node's class up to, but not including, Node. Node's own id
			// and name are therefore written above rather than in fields.
			for (Class<?> c = node.getClass(); c != Node.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Static and transient fields are skipped, as are types that
					// WorkflowSerializer.isConvertible rejects.
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !WorkflowSerializer.isConvertible(field.getType())) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(node);
					fieldsJson.addObject().put("name", field.getName()).put("value",
							value instanceof String[] ? mapper.writeValueAsString(value) : value == null ? null : String.valueOf(value));
				}
			}
			// Each edge is written once, from its source node's nextNodes.
			for (Node next : node.nextNodes) {
				edgesJson.addObject().put("source", String.valueOf(node.id)).put("target", String.valueOf(next.id));
			}
		}
		return mapper.writeValueAsString(json);
	}

	/**
	 * A PySpark program doing what the workflow does.
	 */
	public StringBuffer generatePysparkCode(Properties parameters) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("from pyspark.sql import SparkSession\n");
		sb.append("import pyspark.sql.functions as F\n");
		sb.append("from pyspark.sql.types import *\n\n");
		sb.append("spark = SparkSession.builder.appName(")
				.append(new ObjectMapper().writeValueAsString(String.valueOf(name))).append(").getOrCreate()\n\n");
		// Each property becomes a line of the form key = "value", with the key left unquoted. The
		// lines follow the Properties iteration order.
		for (Map.Entry<Object, Object> parameter : parameters.entrySet()) {
			sb.append(parameter.getKey()).append(" = ")
					.append(new ObjectMapper().writeValueAsString(String.valueOf(parameter.getValue()))).append("\n");
		}
		for (Node node : executionOrder()) {
			sb.append("\n# ").append(node.name).append("\n");
			// A node without its own generator throws from Node's default, which stops the whole
			// generation.
			node.generatePysparkCode(sb, this, 0);
		}
		return sb;
	}
}
