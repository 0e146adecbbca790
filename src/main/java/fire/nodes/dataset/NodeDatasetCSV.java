/*
 * A workflow node that reads a CSV file into a DataFrame and passes it to the following nodes. It
 * can also report its output schema without reading the file, and emit equivalent PySpark code.
 * execute and generatePysparkCode share readOptions and schema(), so the Spark run and the
 * generated script use the same options and column types.
 */
package fire.nodes.dataset;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a CSV file with the schema given in outputColNames and outputColTypes; with no schema,
 * Spark infers one.
 */
public class NodeDatasetCSV extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	/** What dropSpecialCharacterInColumnName drops from column names. */
	public static final String SPECIAL_CHARACTERS = "[^A-Za-z0-9_]";
	public String path;
	public String separator = ",";
	public boolean header = false;
	public boolean dropSpecialCharacterInColumnName = false;
	/**
	 * outputColNames, outputColTypes and outputColFormats are parallel, indexed by column.
	 * schema() and getOutputSchema read a type for every name, while a missing or blank format
	 * means none is given.
	 */
	public String[] outputColNames = new String[0];
	public String[] outputColTypes = new String[0];
	public String[] outputColFormats = new String[0];

	public NodeDatasetCSV() {
		super();
	}

	public NodeDatasetCSV(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		DataFrameReader reader = jobContext.session().read().options(readOptions());
		// Once columns are listed, Spark does not infer; it parses each column as its listed type,
		// by position.
		if (outputColNames.length > 0) {
			reader.schema(schema());
		}
		Dataset<Row> df = reader.csv(path);
		// Columns are renamed one at a time: "a b" becomes "ab".
		if (dropSpecialCharacterInColumnName) {
			for (String column : df.columns()) {
				df = df.withColumnRenamed(column, column.replaceAll(SPECIAL_CHARACTERS, ""));
			}
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	/**
	 * The separator, the header, the date and timestamp formats given; with no schema, inferSchema.
	 */
	private Map<String, String> readOptions() {
		// Insertion order is kept, so the generated PySpark lists the options in this same order.
		Map<String, String> options = new LinkedHashMap<>();
		options.put("sep", separator);
		options.put("header", String.valueOf(header));
		if (outputColNames.length == 0) {
			options.put("inferSchema", "true");
		}
		// A read takes only one dateFormat and one timestampFormat. When several columns give
		// formats, the last DATE column sets dateFormat and the last column of any other type sets
		// timestampFormat. For example, "dd/MM/yyyy" on one DATE column and "yyyy-MM-dd HH:mm" on
		// another DATE column leave only the second.
		for (int i = 0; i < outputColNames.length && i < outputColFormats.length; i++) {
			if (outputColFormats[i].trim().length() > 0) {
				boolean date = FireSchema.getType(outputColTypes[i]) == FireSchema.Type.DATE;
				options.put(date ? "dateFormat" : "timestampFormat", outputColFormats[i].trim());
			}
		}
		return options;
	}

	private StructType schema() {
		StructField[] fields = new StructField[outputColNames.length];
		for (int i = 0; i < outputColNames.length; i++) {
			fields[i] = DataTypes.createStructField(outputColNames[i], FireSchema.getSparkSQLType(FireSchema.getType(outputColTypes[i])), true);
		}
		return new StructType(fields);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Built from the declared columns only, so no file is read. With no columns declared, the
		// schema is empty.
		FireSchema schema = new FireSchema();
		for (int i = 0; i < outputColNames.length; i++) {
			FireSchema.Type type = FireSchema.getType(outputColTypes[i]);
			schema.addColumn(outputColNames[i], type, FireSchema.getMLType(type));
		}
		return schema;
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		ObjectMapper mapper = new ObjectMapper();
		// The schema is passed to PySpark as a DDL string. JSON quoting turns it into a Python
		// string literal with its quotes escaped.
		String schema = outputColNames.length > 0 ? ".schema(" + mapper.writeValueAsString(schema().toDDL()) + ")" : "";
		// All option values are strings, so the JSON object is also a valid Python dict literal,
		// unpacked with **; for example {"sep":",","header":"false","inferSchema":"true"}.
		CodeGenerationUtil.addCode(sb, outputDF + " = spark.read.options(**" + mapper.writeValueAsString(readOptions()) + ")" + schema
				+ ".csv(" + mapper.writeValueAsString(path) + ")\n", numTabs);
		if (dropSpecialCharacterInColumnName) {
			// The generated code repeats the rename with re.sub over every column name, using the
			// same pattern.
			CodeGenerationUtil.addCode(sb, "import re\n" + outputDF + " = " + outputDF + ".toDF(*[re.sub("
					+ mapper.writeValueAsString(SPECIAL_CHARACTERS) + ", \"\", c) for c in " + outputDF + ".columns])\n", numTabs);
		}
	}
}
