/*
 * Base of every workflow step. Execution is pushed forward: a node's execute ends by calling
 * passDataFrameToNextNodesAndExecute, which stores the DataFrame in each next node's input fields
 * and then runs any next node whose previous nodes have all handed it something. The first
 * DataFrame a node receives goes to dataFrame and later ones to dataFrame1, so arrival order
 * decides which input is which. The input fields and links are transient and live only for the
 * run.
 */
package fire.workflowengine;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A step of a workflow. Nodes are linked by the workflow's edges; each node hands its output to
 * the next nodes, and a next node executes once every one of its previous nodes has handed it
 * something.
 */
public abstract class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;

	/**
	 * Filled by handTo from a previous node, not set by the node itself.
	 */
	public transient Dataset<Row> dataFrame;  // first input
	public transient Dataset<Row> dataFrame1; // second input

	public transient List<Node> nextNodes = new ArrayList<>();
	public transient List<Node> prevNodes = new ArrayList<>();
	// ids of the previous nodes that have handed this node its input
	private transient Set<Integer> receivedFrom = new HashSet<>();

	public Node() {
	}

	public Node(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public abstract void execute(JobContext jobContext) throws Exception;

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) throws Exception {
		return inputSchema;
	}

	public FireParameters addParametersOfNode(Workflow workflow, int nodeId, FireParameters fireParameters) {
		return fireParameters;
	}

	public void generatePysparkCode(StringBuffer sb, Workflow workflow, int numTabs) throws Exception {
		throw new Exception("PySpark code generation is not supported for the node " + name + " (" + getClass().getName() + ")");
	}

	public boolean canRunSynchronous() {
		return true;
	}

	/**
	 * A third arrival overwrites dataFrame1. receivedFrom is a set, so a second hand-off from the
	 * same node does not count twice.
	 */
	private void handTo(Node next, Dataset<Row> df) {
		if (next.dataFrame == null) {
			next.dataFrame = df;
		} else {
			next.dataFrame1 = df;
		}
		next.receivedFrom.add(id);
	}

	private void executeReadyNextNodes(JobContext jobContext) throws Exception {
		for (Node next : nextNodes) {
			// A node is ready when its distinct senders reach its parent count. For a node with
			// two parents, the first hand-off gives 1 < 2 and nothing runs; the second gives 2 ≥ 2
			// and the node executes.
			if (next.receivedFrom.size() >= next.prevNodes.size()) {
				next.execute(jobContext);
			}
		}
	}

	public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df) throws Exception {
		for (Node next : nextNodes) {
			handTo(next, df);
		}
		executeReadyNextNodes(jobContext);
	}

	/**
	 * The i-th non-null DataFrame goes to the i-th next node, and nothing is executed. Next nodes
	 * beyond the fifth receive nothing here. A later executeNextNodes gives its df only to the
	 * next nodes left out, then runs the ready ones.
	 */
	public void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row> df1, Dataset<Row> df2, Dataset<Row> df3,
			Dataset<Row> df4, Dataset<Row> df5) {
		Dataset<Row>[] dfs = new Dataset[] { df1, df2, df3, df4, df5 };
		for (int i = 0; i < nextNodes.size() && i < dfs.length; i++) {
			if (dfs[i] != null) {
				handTo(nextNodes.get(i), dfs[i]);
			}
		}
	}

	public void executeNextNodes(JobContext jobContext, Dataset<Row> df) throws Exception {
		for (Node next : nextNodes) {
			if (!next.receivedFrom.contains(id)) {
				handTo(next, df);
			}
		}
		executeReadyNextNodes(jobContext);
	}

	/**
	 * Joins with exactly one slash: "/models/" or "/models" with uuid u1 both give "/models/u1".
	 */
	public static String addModelUuid(String path, String uuid) {
		if (path.endsWith("/")) {
			return path + uuid;
		}
		return path + "/" + uuid;
	}
}
