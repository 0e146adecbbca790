package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.nodes.dataset.NodeDatasetExcel;
import fire.nodes.ml.NodePrintFirstNRows;
import fire.schema.SampleData;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;
import fire.workflowengine.YARNRestWorkflowContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * The server's one local Spark session, with Hive support, made on first use; schema look-ups
 * run in it, and each workflow in a new session of its own over it.
 */
public class SparkContextGateway {
	private static final int SAMPLE_ROWS = 10;
	private static SparkSession session;

	public static synchronized SparkSession session() {
		if (session == null) {
			session = SparkSession.builder().appName("httpserver").master("local[*]").enableHiveSupport().getOrCreate();
		}
		return session;
	}

	public static FireSchema inferOutputSchemaOfNode(String userName, ConfigurationService cs, Workflow workflow,
			boolean isStreaming, int nodeId, HashMap<String, String> parameters) throws Exception {
		ArrayList<FireSchema> inputSchemas = workflow.getInputSchema(workflow, nodeId);
		FireSchema inputSchema = inputSchemas == null ? new FireSchema() : inputSchemas.get(0);
		return workflow.getNode(nodeId).getOutputSchema(workflow, inputSchema);
	}

	/**
	 * Runs the whole workflow and returns the outputs of its nodes, as JSON messages.
	 */
	public static ArrayList<String> executeWorkflowLocallySynchronous(String userName, ConfigurationService cs,
			DatabricksContextNew databricksContext, Workflow workflow, boolean isStreaming, int nodeId) throws Exception {
		WorkflowContext workflowContext = new WorkflowContext();
		for (Node node : workflow.nodes) {
			if (!node.canRunSynchronous()) {
				workflowContext.outFailure(node, "The node " + node.name + " cannot run synchronously: the workflow was not run");
				return workflowContext.messages;
			}
		}
		workflow.execute(jobContext(workflowContext, userName, "", false));
		return workflowContext.messages;
	}

	/**
	 * Starts the workflow in a thread of its own; the outputs go to the postback URL.
	 */
	public static void executeWorkflowLocally(boolean isStreaming, String userName, Workflow workflow, String homeDir,
			String hadoopConfDir, String sql_context, String app_vars, String postbackurl, String jobid, boolean debug,
			String hiveurl) {
		YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(postbackurl, jobid, hiveurl);
		new Thread(() -> {
			try {
				workflow.execute(jobContext(workflowContext, userName, homeDir, debug));
			} catch (Throwable ex) {
				workflowContext.outThrowable(new NodePrintFirstNRows(), ex);
			}
		}).start();
	}

	/**
	 * Each workflow run gets its own session over the shared SparkContext and catalog, so its
	 * temporary views and UDFs are its own; it is made the active session of the running thread.
	 */
	private static JobContext jobContext(WorkflowContext workflowContext, String userName, String homeDir, boolean debug) {
		SparkSession workflowSession = session().newSession();
		SparkSession.setActiveSession(workflowSession);
		JobContext jobContext = new JobContextImpl(workflowSession, workflowContext);
		jobContext.userName = userName;
		jobContext.homeDir = homeDir;
		jobContext.debug = debug;
		return jobContext;
	}

	public static SampleData getSampleDataForPath(ConfigurationService cs, DatabricksContextNew databricksContext, String path,
			String delimiter, boolean header, String datasetType, FireSchema currentSchema, String userName,
			boolean dropSpecialCharacterInColumnName) throws Exception {
		return sampleData(read(cs, path, delimiter, "", header, datasetType, userName), SAMPLE_ROWS, dropSpecialCharacterInColumnName);
	}

	static SampleData sampleData(Dataset<Row> df, int numRows, boolean dropSpecialCharacterInColumnName) {
		SampleData sampleData = new SampleData();
		sampleData.colNames = FireSchemaUtil.toFireSchema(df.schema(), dropSpecialCharacterInColumnName).colNames;
		for (Row row : df.takeAsList(numRows)) {
			String[] values = new String[row.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.isNullAt(i) ? null : String.valueOf(row.get(i));
			}
			sampleData.rows.add(values);
		}
		return sampleData;
	}

	/**
	 * The data at path read as datasetType; a blank type is worked out from the path.
	 */
	static Dataset<Row> read(ConfigurationService cs, String path, String delimiter, String filterLinesContaining,
			boolean header, String datasetType, String userName) throws Exception {
		DatasetType type = datasetType == null || datasetType.trim().isEmpty() ? GetDatasetType.getDatasetTypeOfPath(cs, path, userName)
				: DatasetType.valueOf(datasetType.trim().toUpperCase());
		String sparkPath = SparkPathUtil.getSparkPath(cs, path, userName);
		switch (type) {
		case CSV: return CSVSchemaUtil.readCSV(sparkPath, delimiter, filterLinesContaining, header);
		case EXCEL: return NodeDatasetExcel.read(session(), sparkPath, null, header);
		case UNKNOWN: throw new Exception("Unknown dataset type of " + path);
		default: return session().read().format(type.name().toLowerCase()).load(sparkPath);
		}
	}
}
