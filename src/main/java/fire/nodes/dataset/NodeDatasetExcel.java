/*
 * Reads one sheet of an Excel file through the com.crealytics.spark.excel data source and hands
 * the resulting DataFrame to the next nodes. execute and getOutputSchema both use the fields path,
 * sheetName and header, so the schema shown before a run comes from the same settings as the data
 * read.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.httpserver.CSVSchemaUtil;
import fire.httpserver.ConfigurationService;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Reads a sheet of an Excel file (.xls, .xlsx), with the types Spark infers.
 */
public class NodeDatasetExcel extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public String sheetName; // blank: the first sheet
	public boolean header = false;

	public NodeDatasetExcel() {
		super();
	}

	public NodeDatasetExcel(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		passDataFrameToNextNodesAndExecute(jobContext, read(jobContext.session(), path, sheetName, header));
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) throws Exception {
		return CSVSchemaUtil.getExcelSchema(new ConfigurationService(), sheetName, header, path);
	}

	/**
	 * header true takes the column names from the first row, and inferSchema lets the data source
	 * guess each column's type from its values.
	 */
	public static Dataset<Row> read(SparkSession session, String path, String sheetName, boolean header) {
		DataFrameReader reader = session.read().format("com.crealytics.spark.excel").option("header", header)
				.option("inferSchema", true);
		// A null or whitespace-only sheetName leaves dataAddress unset, so the data source falls
		// back to its own default.
		if (sheetName != null && !sheetName.trim().isEmpty()) {
			// The trimmed name is quoted and anchored at cell A1, so " Sales " becomes 'Sales'!A1
			// and the read starts at the sheet's top-left corner.
			reader.option("dataAddress", "'" + sheetName.trim() + "'!A1");
		}
		return reader.load(path);
	}
}
