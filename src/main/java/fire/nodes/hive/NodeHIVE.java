package fire.nodes.hive;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * Reads the table db.table of the session's Hive catalog; a blank db is "default".
 */
public class NodeHIVE extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String db = "default";
	public String table;

	public NodeHIVE() {
		super();
	}

	public NodeHIVE(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		String database = db == null || db.trim().isEmpty() ? "default" : db.trim();
		passDataFrameToNextNodesAndExecute(jobContext, jobContext.session().table(database + "." + table));
	}
}
