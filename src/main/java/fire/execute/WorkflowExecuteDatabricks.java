/*
 * Runs a workflow on Databricks from positional program arguments. main reads the web server URL,
 * job id, debug flag, user name and program parameters from the first five arguments.
 * getWorkflowJson turns everything from the sixth argument on into workflow text, either inline or
 * loaded from a path. main undoes Java escaping on that text and hands it to execute, which builds
 * a Databricks Spark session and workflow context, sets WorkflowExecuteUI's static debug and
 * variable fields, and runs the workflow. A failure surfaces as an Exception naming the job id;
 * success returns a status string.
 */
package fire.execute;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.YARNRestWorkflowContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecuteDatabricks {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowExecuteDatabricks.class);

	public static void main(String[] args) throws Exception {
		String sampleWorkflowJson = "{\"name\":\"read table from databricks\",\"uuid\":\"b6f736ad-fa4f-486c-a116-04d7f7da003a\",\"category\":\"-\",\"nodes\":[{\"id\":\"1\",\"name\":\"ReadDatabricksTable\",\"description\":\"This node reads a table from Databricks\",\"details\":\"\",\"examples\":\"\",\"type\":\"dataset\",\"nodeClass\":\"fire.nodes.databricks.NodeReadDatabricksTable\",\"x\":\"204.25px\",\"y\":\"153.492px\",\"fields\":[{\"name\":\"storageLevel\",\"value\":\"DEFAULT\",\"widget\":\"array\",\"title\":\"Output Storage Level\",\"description\":\"Storage Level of the Output Datasets of this Node\",\"optionsArray\":[\"DEFAULT\",\"NONE\",\"DISK_ONLY\",\"DISK_ONLY_2\",\"MEMORY_ONLY\",\"MEMORY_ONLY_2\",\"MEMORY_ONLY_SER\",\"MEMORY_ONLY_SER_2\",\"MEMORY_AND_DISK\",\"MEMORY_AND_DISK_2\",\"MEMORY_AND_DISK_SER\",\"MEMORY_AND_DISK_SER_2\",\"OFF_HEAP\"],\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"db\",\"value\":\"default\",\"widget\":\"textfield\",\"title\":\"Databricks Database\",\"description\":\"Databricks Database\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"table\",\"value\":\"employee_csv\",\"widget\":\"textfield\",\"title\":\"Databricks Table\",\"description\":\"Databricks Table from which to read the data\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"query\",\"value\":\"\",\"widget\":\"textarea_medium\",\"title\":\"Databricks Query (Optional)\",\"description\":\"If a separate Databricks query needs to be used for reading from the Databricks table. This field is optional.\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"outputColNames\",\"value\":\"[\\\"id\\\",\\\"name\\\"]\",\"widget\":\"schema_col_names\",\"title\":\"Column Names of the Table\",\"description\":\"Output Columns Names of the Table\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"outputColTypes\",\"value\":\"[\\\"INTEGER\\\",\\\"STRING\\\"]\",\"widget\":\"schema_col_types\",\"title\":\"Column Types of the Table\",\"description\":\"Output Column Types of the Table\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"outputColFormats\",\"value\":\"[\\\"\\\",\\\"\\\"]\",\"widget\":\"schema_col_formats\",\"title\":\"Column Formats\",\"description\":\"Output Column Formats\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false}],\"engine\":\"scala\"},{\"id\":\"2\",\"name\":\"PrintNRows\",\"description\":\"Prints the specified number of records in the DataFrame. It is useful for seeing intermediate output\",\"details\":\"\",\"examples\":\"\",\"type\":\"transform\",\"nodeClass\":\"fire.nodes.util.NodePrintFirstNRows\",\"x\":\"476.242px\",\"y\":\"162.492px\",\"fields\":[{\"name\":\"storageLevel\",\"value\":\"DEFAULT\",\"widget\":\"array\",\"title\":\"Output Storage Level\",\"description\":\"Storage Level of the Output Datasets of this Node\",\"optionsArray\":[\"DEFAULT\",\"NONE\",\"DISK_ONLY\",\"DISK_ONLY_2\",\"MEMORY_ONLY\",\"MEMORY_ONLY_2\",\"MEMORY_ONLY_SER\",\"MEMORY_ONLY_SER_2\",\"MEMORY_AND_DISK\",\"MEMORY_AND_DISK_2\",\"MEMORY_AND_DISK_SER\",\"MEMORY_AND_DISK_SER_2\",\"OFF_HEAP\"],\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"title\",\"value\":\"Row Values\",\"widget\":\"textfield\",\"title\":\"Title\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false},{\"name\":\"n\",\"value\":\"10\",\"widget\":\"textfield\",\"title\":\"Num Rows to Print\",\"description\":\"number of rows to be printed\",\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false}],\"engine\":\"all\"},{\"id\":\"3\",\"name\":\"EmptyDataset\",\"description\":\"It creates an empty DataFrame\",\"details\":\"\",\"examples\":\"\",\"type\":\"dataset\",\"nodeClass\":\"fire.nodes.dataset.NodeDatasetEmpty\",\"x\":\"84.2383px\",\"y\":\"336.492px\",\"fields\":[{\"name\":\"storageLevel\",\"value\":\"DEFAULT\",\"widget\":\"array\",\"title\":\"Output Storage Level\",\"description\":\"Storage Level of the Output Datasets of this Node\",\"optionsArray\":[\"DEFAULT\",\"NONE\",\"DISK_ONLY\",\"DISK_ONLY_2\",\"MEMORY_ONLY\",\"MEMORY_ONLY_2\",\"MEMORY_ONLY_SER\",\"MEMORY_ONLY_SER_2\",\"MEMORY_AND_DISK\",\"MEMORY_AND_DISK_2\",\"MEMORY_AND_DISK_SER\",\"MEMORY_AND_DISK_SER_2\",\"OFF_HEAP\"],\"required\":false,\"display\":true,\"editable\":true,\"disableRefresh\":false}],\"engine\":\"scala\"}],\"edges\":[{\"source\":\"1\",\"target\":\"2\",\"id\":1}],\"dataSetDetails\":[],\"engine\":\"scala\"}";
		String workflowJsonUI = "";
		//Check the arguments
		if (args.length < 6) {
			logger.error("Usage: WorkflowExecuteDatabricks <webserver_url>  <job_id> <workflow_json> <isDebugMode> <username> <programParameters> <workflowContentParams>");
			System.exit(1);
		}

		String webserverURL = "localhost:8080";
		String jobId = "jobid";
		String debug = "false";
		String programParameters = null;
		String username = "";

		// Positions are fixed: index 0 is the web server URL, 1 the job id, 2 the debug flag, 3
		// the user name, 4 the program parameters, and 5 onward the workflow.
		if (args.length >= 3) {
			webserverURL = args[0];
			jobId = args[1];

		}

		if (args.length >= 3)
			debug = args[2];

		if(args.length >= 4)
		username = args[3];

		if(args.length >= 5)
		programParameters = args[4];

		workflowJsonUI = getWorkflowJson(args);

		logger.debug("workflowJson with escape  {} " , workflowJsonUI);

		logger.info("webserverURL : " + webserverURL);
		logger.info("jobId : " + jobId);
		logger.info("debug :" + debug);
		logger.info("Job executed by : username : " + username);
		logger.info("program parameters : " + programParameters);

		// getWorkflowJson returns either JSON-escaped file contents or the raw argument text, and
		// both pass through unescapeJava here, so an inline argument such as {\"a\":1} reaches
		// execute as {"a":1}.
		String unescapewfjson = StringEscapeUtils.unescapeJava(workflowJsonUI);
		execute(webserverURL, jobId, unescapewfjson, debug, username, programParameters);
	}

	/**
	 * Joins args[5] onward with no separator, so a workflow spread over several arguments becomes
	 * one string; for example the pieces {\"a\": and 1} yield {\"a\":1}. Text starting with
	 * dbfs:/, /dbfs/ or / is treated as a file path and its contents are returned; any other text
	 * is returned unchanged.
	 */
	public static String getWorkflowJson(String[] args) {
		final StringBuilder strBuilder = new StringBuilder();
		for (int i = 5; i < args.length; i++) {
			strBuilder.append(args[i]);
		}
		final String file = strBuilder.toString();
		if (Objects.nonNull(file) && (file.startsWith("dbfs:/") || file.startsWith("/dbfs/") || file.startsWith("/"))) {
			logger.info("workflow json path {} ", file);
			String filePath = file;
			// Rewrites the URI form to the mounted path form, e.g. dbfs:/tmp/wf.json becomes
			// /dbfs/tmp/wf.json, so FileReader can open it as an ordinary file.
			if (file.startsWith("dbfs:")) {
				filePath = file.replaceFirst("dbfs:", "/dbfs");
			}
			logger.info("Final path : {} ", filePath);
			try (FileReader reader = new FileReader(new File(filePath))) {
				// The whole file is read into one string and escaped with escapeJson, giving it
				// the same escaped form as inline JSON so that main's unescapeJava step treats
				// both alike.
				return StringEscapeUtils.escapeJson(IOUtils.toString(reader));
			} catch (final FileNotFoundException ex) {
				logger.error("File {} not found.", filePath);
				throw new UncheckedIOException(ex);
			} catch (final IOException e) {
				logger.error(e.getMessage());
				return file;
			}
		}
		return file;
	}


	/**
	 * Runs the given workflow JSON on a Databricks Spark session and returns a status message.
	 */
	public static String execute(String webserverURL, String jobId, String workflowJsonUI, String debug,  String username, String programParameters) throws Exception {

		SparkSession ctx = CreateSparkContext.createDatabricks();
		// Clearing the catalog cache drops tables and query results cached earlier in this Spark
		// session, so this run does not reuse cached data.
		ctx.catalog().clearCache();

		//Create the WorkflowContext
		YARNRestWorkflowContext workflowContext = new YARNRestWorkflowContext(webserverURL, jobId, "");
		// The third context argument, the Hive URL in the file-based launcher, is empty here.
		// Boolean.valueOf yields true only for "true" in any letter case, so any other debug text,
		// including null, sets debug to false.
		JobContext jobContext = new JobContextImpl(ctx, workflowContext);
		jobContext.debug = Boolean.valueOf(debug);
		jobContext.userName = username;
		jobContext.runningOn = JobContext.RUNNING_DATABRICKS;

		try {
			//Execute the workflow
			WorkflowExecuteUI.debug = debug;

			// WorkflowExecuteUI keeps these settings in static fields, so debug and the variables
			// converted from programParameters are assigned before execute is called; they stay
			// set for any later run in the same JVM.
			WorkflowExecuteUI.vars = WorkflowExecuteUI.varsStringtoProperties(programParameters);
			WorkflowExecuteUI.execute(workflowJsonUI, workflowContext, true);

		} catch (Exception ex) {
			// The original exception and its stack trace are logged here. The rethrown Exception
			// carries only the job id and the original message, not the cause.
			logger.error(ex.getMessage(), ex);
			throw  new Exception("Execution Failed for jobId:"+jobId+" \n"+ex.getMessage());
		}
		return "Successfully executed the workflow with jobId :"+jobId;
	}
}
