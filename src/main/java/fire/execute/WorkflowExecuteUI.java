/*
 * Builds a Workflow from its UI JSON, with the variables in vars filled in. It then opens a Spark
 * session on Databricks, on a cluster or in local mode, and runs the workflow with a JobContext
 * that records which of the three it is on. execute reads cluster, debug, sql_context and vars
 * when it runs, so they must be set before it is called.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;
import fire.workflowui.WorkflowSerializer;

import java.util.Properties;

import org.apache.spark.sql.SparkSession;

/**
 * Runs a workflow JSON with the settings the command-line runners put in its static fields.
 */
public class WorkflowExecuteUI {

	public static String cluster = "false";
	public static String debug = "false";
	public static String sql_context = "SQLContext";
	public static String hive_url = "";
	public static String postbackurl = "";
	public static String jobid = "1";
	public static Properties vars = new Properties();

	/**
	 * "name=value" pairs separated by white space.
	 */
	public static Properties varsStringtoProperties(String str) {
		// Example: "a=1  b=x=y c =v" gives a=1 and b=x=y. The value is split at the first '='; c
		// has no '=', and =v has an empty name, so both are skipped.
		Properties properties = new Properties();
		if (str == null || str.trim().isEmpty()) {
			return properties;
		}
		for (String pair : str.trim().split("\\s+")) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				properties.setProperty(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
		return properties;
	}

	public static void execute(String workflowJson, WorkflowContext workflowContext, boolean databricks) throws Exception {
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);

		SparkSession session;
		// This starts as Databricks and is overwritten only in the non-Databricks branch: first to
		// cluster, then to local unless cluster says so.
		int runningOn = JobContext.RUNNING_DATABRICKS;
		if (databricks) {
			session = CreateSparkContext.createDatabricks();
		} else {
			SparkSession.Builder builder = SparkSession.builder().appName(String.valueOf(workflow.name));
			runningOn = JobContext.RUNNING_CLUSTER;
			// Any value other than "true" (in any case) runs in this JVM on all local cores.
			if (!"true".equalsIgnoreCase(cluster)) {
				builder.master("local[*]");
				runningOn = JobContext.RUNNING_LOCAL;
			}
			// Any sql_context that mentions hive in any case, such as "HiveContext", switches Hive
			// support on.
			if (sql_context != null && sql_context.toLowerCase().contains("hive")) {
				builder.enableHiveSupport();
			}
			// getOrCreate reuses a session already active in this JVM, if there is one.
			session = builder.getOrCreate();
		}

		JobContext jobContext = new JobContextImpl(session, workflowContext);
		jobContext.debug = Boolean.parseBoolean(debug);
		jobContext.userName = System.getProperty("user.name");
		jobContext.runningOn = runningOn;
		workflow.execute(jobContext);
	}
}
