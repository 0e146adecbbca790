package fire.context;

import fire.workflowengine.WorkflowContext;

import java.io.Serializable;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * What the nodes of a running workflow get: the Spark session, where the outputs go, and who
 * runs it where.
 */
public abstract class JobContext implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int RUNNING_LOCAL = 0;
	public static final int RUNNING_CLUSTER = 1;
	public static final int RUNNING_DATABRICKS = 2;

	public boolean debug = false;
	public String userName = "";
	public int runningOn = RUNNING_LOCAL;
	public String homeDir = "";

	public abstract SparkSession session();

	public abstract SparkContext sc();

	public abstract WorkflowContext workflowctx();
}
