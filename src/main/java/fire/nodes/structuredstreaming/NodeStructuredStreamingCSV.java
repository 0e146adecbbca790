package fire.nodes.structuredstreaming;

import fire.context.JobContext;
import fire.httpserver.CSVSchemaUtil;
import fire.httpserver.ConfigurationService;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.types.StructType;

/**
 * Streams the CSV files (no header) arriving in the folder path, with the schema Spark infers
 * from the files already there.
 */
public class NodeStructuredStreamingCSV extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public String separator = ",";

	public NodeStructuredStreamingCSV() {
		super();
	}

	public NodeStructuredStreamingCSV(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		StructType schema = jobContext.session().read().option("sep", separator).option("inferSchema", true).csv(path).schema();
		passDataFrameToNextNodesAndExecute(jobContext, jobContext.session().readStream().option("sep", separator).schema(schema).csv(path));
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) throws Exception {
		return CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(null, new ConfigurationService(), path, separator, "", false, null, null, false);
	}

	// a stream has no end to wait for
	@Override
	public boolean canRunSynchronous() {
		return false;
	}
}
