/*
 * Reads a table from the session catalog as db.table and passes it on. Its schema before a run
 * comes from HiveSchemaUtil, keyed "hive:db:table". Both paths use database(), so they agree on
 * the database name.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.httpserver.ConfigurationService;
import fire.httpserver.HiveSchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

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
		// For example, db " sales " and table "orders" read sales.orders.
		passDataFrameToNextNodesAndExecute(jobContext, jobContext.session().table(database() + "." + table));
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return HiveSchemaUtil.getHiveSchema(new ConfigurationService(), "hive:" + database() + ":" + table, null, null);
	}

	/**
	 * A db that is null, empty or only spaces falls back to "default", even though the field's
	 * initial value is already "default".
	 */
	private String database() {
		return db == null || db.trim().isEmpty() ? "default" : db.trim();
	}
}
