/*
 * Works out FireSchemas for files the user points at. A CSV file is typed by Spark's inference in
 * the server's shared session, a HANA dump by the CREATE TABLE statement in its SQL file, and an
 * Excel sheet by NodeDatasetExcel. CSV and Excel schemas are converted by
 * FireSchemaUtil.toFireSchema. The CSV one then keeps the types of columns already typed in
 * currentSchema.
 */
package fire.httpserver;

import fire.context.DatabricksContextNew;
import fire.nodes.dataset.NodeDatasetExcel;
import fire.nodes.dataset.NodeReadHANACSVDump;
import fire.workflowengine.FireSchema;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class CSVSchemaUtil {

	/**
	 * The schema Spark infers for the CSV file in the server's session.
	 */
	public static FireSchema getCSVSchemaUsingDatabricksAndSparkflows(DatabricksContextNew databricksContext, ConfigurationService cs,
			String path, String separator, String filterLinesContaining, boolean header, FireSchema currentSchema, String userName,
			boolean dropSpecialCharacterInColumnName) throws Exception {
		// Names are cleaned before keepTypes runs, so columns are matched to currentSchema by
		// their cleaned names.
		FireSchema schema = FireSchemaUtil.toFireSchema(readCSV(path, separator, filterLinesContaining, header).schema(),
				dropSpecialCharacterInColumnName);
		return FireSchemaUtil.keepTypes(schema, currentSchema);
	}

	/**
	 * The CSV file with the types Spark infers; lines containing filterLinesContaining are dropped first.
	 */
	static Dataset<Row> readCSV(String path, String separator, String filterLinesContaining, boolean header) {
		// The file is read as plain lines so the filter runs before CSV parsing. A dropped line
		// never reaches header detection or type inference: with the filter "#", a line "#
		// exported" cannot become the header.
		Dataset<String> lines = SparkContextGateway.session().read().textFile(path);
		if (filterLinesContaining != null && !filterLinesContaining.isEmpty()) {
			lines = lines.filter((FilterFunction<String>) line -> !line.contains(filterLinesContaining));
		}
		// A null or empty separator falls back to a comma. inferSchema makes Spark scan the data
		// to choose each column's type instead of reading every column as a string.
		return SparkContextGateway.session().read().option("sep", separator == null || separator.isEmpty() ? "," : separator)
				.option("header", header).option("inferSchema", true).csv(lines);
	}

	/**
	 * The columns and types of the CREATE TABLE statement in the HANA SQL file.
	 */
	public static FireSchema getHanaCSVSchemaUsingSparkflows(ConfigurationService cs, String sqlPath, String csvPath, String userName,
			NodeReadHANACSVDump node) throws Exception {
		// The SQL file is opened on the configured default file system, and the try block closes
		// it whether or not parsing succeeds.
		try (FSDataInputStream in = SparkPathUtil.fileSystem(cs).open(new Path(sqlPath))) {
			return NodeReadHANACSVDump.schemaOfCreateTable(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	public static FireSchema getExcelSchema(ConfigurationService cs, String sheetName, boolean header, String path) throws Exception {
		return FireSchemaUtil.toFireSchema(NodeDatasetExcel.read(SparkContextGateway.session(), path, sheetName, header).schema(), false);
	}
}
