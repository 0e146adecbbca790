/*
 * Removes a list of columns from the DataFrame and from the predicted schema, then passes the
 * narrowed frame to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeDropColumns extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String[] dropCols; // columns to be dropped
	
	public NodeDropColumns() {
		super();
	}
	
	public NodeDropColumns(int nodeId,String name){
		super(nodeId,name);
	}
	
	public NodeDropColumns(int nodeId,String name, String columNames) {
		super(nodeId, name);
		// Trims the whole string and splits on single spaces, so "a b" gives two names.
		this.dropCols = columNames.trim().split(" ");
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> resultDf = dataFrame;
		Dataset<Row> outDf = dataFrame;
		// Drops one name per pass and stores the result in dataFrame, which is what gets passed
		// on. Spark's drop by name ignores a name that does not exist.
		for(String c:dropCols)
		{
			outDf= resultDf.drop(c);
			dataFrame = outDf;
			resultDf = outDf;
		}
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema){
		for(int i=0;i<dropCols.length;i++){
			String dropCol=dropCols[i];
			if(dropCol.length()>0){
				inputSchema.removeColumn(dropCol);
			}
		}
		return inputSchema;
	}

}
