/*
 * Copies the first n rows of the input into a grid of strings, headed by the column names. The
 * grid is sent as a table output through the workflow context, and the input DataFrame is then
 * passed on unchanged. The generated PySpark does the same: it shows n rows and binds the output
 * name to the input.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputTable;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.List;

import org.apache.spark.sql.Row;

/**
 * Outputs the first n rows of its input as a table, and passes the input on.
 */
public class NodePrintFirstNRows extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title = "Row Values";
	public int n = 10;

	public NodePrintFirstNRows() {
		super();
	}

	public NodePrintFirstNRows(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		CodeGenerationUtil.addCode(sb, inputDF + ".show(" + n + ")\n" + outputDF + " = " + inputDF + "\n", numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		String[] columns = dataFrame.columns();
		// takeAsList brings at most n rows to the driver and returns fewer when the input is
		// smaller.
		List<Row> rows = dataFrame.takeAsList(n);
		// One extra row holds the headers, so n of 10 over a 3-row input gives 4 rows.
		String[][] cellValues = new String[rows.size() + 1][];
		cellValues[0] = columns;
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			cellValues[i + 1] = new String[columns.length];
			for (int j = 0; j < columns.length; j++) {
				// Null cells stay null rather than becoming the text "null".
				cellValues[i + 1][j] = row.isNullAt(j) ? null : String.valueOf(row.get(j));
			}
		}
		OutputTable outputTable = new OutputTable();
		outputTable.id = id;
		outputTable.name = name;
		outputTable.title = title;
		outputTable.cellValues = cellValues;
		outputTable.resultType = 1;
		jobContext.workflowctx().outTable(this, outputTable);
		// The input is passed on as it is, so the next nodes see the same DataFrame.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
