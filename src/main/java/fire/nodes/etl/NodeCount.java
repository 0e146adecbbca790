/*
 * Counts the rows of the incoming DataFrame and reports the number as a named text output, then
 * passes the same DataFrame on unchanged to the next nodes. The output name is also registered as
 * an INTEGER workflow parameter.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.output.OutputText;
import fire.workflowengine.FireParameters;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCount extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCount.class);
	public String variable = "count"; // name of output variable
	public boolean printCount=true; // whether to compute and output the count
	
	public NodeCount() {
		super();
	}
	
	public NodeCount(int nodeId, String nm)
	{
		super(nodeId, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		if(printCount){ 
			long count = this.dataFrame.count();
			// A null or empty name falls back to "count", and the field keeps that value for later
			// calls.
			if(variable==null || variable.length()==0)
				variable = "count";
			String str = String.valueOf(count);	
			OutputText text = new OutputText(this.id, this.variable, str);
			jobContext.workflowctx().outText(this, text);
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}
	
	/**
	 * Registers under this node's own id, not under the nodeId argument.
	 */
	@Override
	public final FireParameters addParametersOfNode(Workflow workflow, int nodeId, FireParameters fireParameters) {
		// Registers an INTEGER parameter under the output variable's name, with default "0".
		fireParameters.add(this.id, variable, FireSchema.Type.INTEGER, "0");
		return fireParameters;
	}
	
}
