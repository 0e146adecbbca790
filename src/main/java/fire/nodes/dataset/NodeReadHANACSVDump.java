/*
 * Reads a CSV export with a fixed schema, built from the first CREATE TABLE statement of a
 * separate SQL text file. execute reads that file through Spark as lines and joins them with
 * newlines. schemaOfCreateTable cuts the parenthesised column list at top-level commas, drops
 * constraint clauses and maps each column's leading type word to a FireSchema.Type. Each column
 * then becomes a nullable Spark field, and the CSV is read with that schema and passed on.
 * getOutputSchema takes its schema from CSVSchemaUtil instead.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.httpserver.CSVSchemaUtil;
import fire.httpserver.ConfigurationService;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Reads a table exported from SAP HANA: the CSV file at path, with the columns and types of the
 * CREATE TABLE statement in the SQL file hdfsSqlFile.
 */
public class NodeReadHANACSVDump extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The match runs from CREATE through the first opening parenthesis and needs TABLE in between.
	 * For example, CREATE COLUMN TABLE "S"."T" ( ends just after the "(", which is where the
	 * column list begins.
	 */
	private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s[^(]*TABLE[^(]*\\(", Pattern.CASE_INSENSITIVE);
	/**
	 * matches() tests the whole definition, so the keyword must open it. Any table-level PRIMARY,
	 * UNIQUE, FOREIGN, CHECK or CONSTRAINT clause is dropped, whatever its case.
	 */
	private static final Pattern CONSTRAINT = Pattern.compile("(PRIMARY|CONSTRAINT|UNIQUE|FOREIGN|CHECK)\\b.*", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is a quoted name or the first non-space token, and group 2 is the type word. For
	 * "AMOUNT" DECIMAL(15,2) NOT NULL, the groups are "AMOUNT" with quotes and DECIMAL. DOTALL
	 * lets the ignored rest run over line breaks.
	 */
	private static final Pattern COLUMN = Pattern.compile("(\"[^\"]+\"|\\S+)\\s+(\\w+).*", Pattern.DOTALL);
	public String path;
	public String hdfsSqlFile;

	public NodeReadHANACSVDump() {
		super();
	}

	public NodeReadHANACSVDump(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The lines are joined with newlines so that a statement spread over several lines is
		// parsed as one string.
		String sql = String.join("\n", jobContext.session().read().textFile(hdfsSqlFile).collectAsList());
		FireSchema schema = schemaOfCreateTable(sql);
		StructField[] fields = new StructField[schema.colNames.length];
		for (int i = 0; i < fields.length; i++) {
			// Every column is declared nullable, whatever NOT NULL the SQL states.
			fields[i] = DataTypes.createStructField(schema.colNames[i], FireSchema.getSparkSQLType(schema.colTypes[i]), true);
		}
		// Because the schema is given, Spark infers no types, and the CSV reader keeps its
		// defaults of a comma separator and no header row.
		Dataset<Row> df = jobContext.session().read().schema(new StructType(fields)).csv(path);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) throws Exception {
		return CSVSchemaUtil.getHanaCSVSchemaUsingSparkflows(new ConfigurationService(), hdfsSqlFile, path, null, this);
	}

	/**
	 * The columns of the first CREATE TABLE statement in sql, with HANA's types mapped to ours.
	 */
	public static FireSchema schemaOfCreateTable(String sql) throws Exception {
		Matcher matcher = CREATE_TABLE.matcher(sql);
		if (!matcher.find()) {
			throw new Exception("No CREATE TABLE statement in the SQL file");
		}
		// the column definitions: split at the commas outside parentheses, up to the closing one
		List<String> definitions = new ArrayList<>();
		// The depth starts at 1 because the parenthesis matched by CREATE_TABLE is already open.
		// The loop stops when that parenthesis closes.
		int depth = 1;
		int start = matcher.end();
		for (int i = start; i < sql.length() && depth > 0; i++) {
			char c = sql.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			// Only commas at depth 1 split the list. For A INT, B DECIMAL(15,2)) the pieces are "A
			// INT" and "B DECIMAL(15,2)". The comma inside DECIMAL is at depth 2, and the last ")"
			// brings the depth to 0. If the text ends before the closing parenthesis, the trailing
			// piece is never added.
			if (depth == 0 || (depth == 1 && c == ',')) {
				definitions.add(sql.substring(start, i).trim());
				start = i + 1;
			}
		}
		FireSchema schema = new FireSchema();
		for (String definition : definitions) {
			Matcher column = COLUMN.matcher(definition);
			// Empty pieces and others that do not fit COLUMN are skipped, as are constraints.
			if (!CONSTRAINT.matcher(definition).matches() && column.matches()) {
				FireSchema.Type type = hanaType(column.group(2).toUpperCase());
				schema.addColumn(column.group(1).replace("\"", ""), type, FireSchema.getMLType(type));
			}
		}
		return schema;
	}

	/**
	 * The mapping uses the type word alone. DECIMAL becomes DOUBLE, and any word not listed here,
	 * such as VARCHAR, becomes STRING.
	 */
	private static FireSchema.Type hanaType(String type) {
		switch (type) {
		case "TINYINT": case "SMALLINT": case "INT": case "INTEGER": return FireSchema.Type.INTEGER;
		case "BIGINT": return FireSchema.Type.LONG;
		case "DECIMAL": case "SMALLDECIMAL": case "DOUBLE": case "FLOAT": return FireSchema.Type.DOUBLE;
		case "REAL": return FireSchema.Type.FLOAT;
		case "BOOLEAN": return FireSchema.Type.BOOLEAN;
		case "DATE": return FireSchema.Type.DATE;
		case "TIMESTAMP": case "SECONDDATE": return FireSchema.Type.TIMESTAMP;
		default: return FireSchema.Type.STRING;
		}
	}
}
