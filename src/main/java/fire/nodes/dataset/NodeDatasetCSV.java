package fire.nodes.dataset;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Reads a CSV file with the schema given in outputColNames and outputColTypes; with no schema,
 * Spark infers one.
 */
public class NodeDatasetCSV extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public String separator = ",";
	public boolean header = false;
	public boolean dropSpecialCharacterInColumnName = false;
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
		DataFrameReader reader = jobContext.session().read().option("sep", separator).option("header", header);
		if (outputColNames.length > 0) {
			StructField[] fields = new StructField[outputColNames.length];
			for (int i = 0; i < outputColNames.length; i++) {
				FireSchema.Type type = FireSchema.getType(outputColTypes[i]);
				fields[i] = DataTypes.createStructField(outputColNames[i], FireSchema.getSparkSQLType(type), true);
				if (i < outputColFormats.length && outputColFormats[i].trim().length() > 0) {
					reader.option(type == FireSchema.Type.DATE ? "dateFormat" : "timestampFormat", outputColFormats[i].trim());
				}
			}
			reader.schema(new StructType(fields));
		} else {
			reader.option("inferSchema", true);
		}
		Dataset<Row> df = reader.csv(path);
		if (dropSpecialCharacterInColumnName) {
			for (String column : df.columns()) {
				df = df.withColumnRenamed(column, column.replaceAll("[^A-Za-z0-9_]", ""));
			}
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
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
		CodeGenerationUtil.addCode(sb, outputDF + " = spark.read.csv(\"" + path + "\", sep=\"" + separator + "\", header="
				+ (header ? "True" : "False") + ", inferSchema=True)\n", numTabs);
	}
}
