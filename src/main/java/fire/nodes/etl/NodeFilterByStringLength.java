/*
 * Keeps only rows whose string length in one column lies between two bounds, after validate has
 * checked the input frame and the bounds.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * The transformation filters strings in an input column according to a minimum
 * and maximum length.
 * inputCol - input column
 * minLength - minimum length
 * maxLength - maximum length
 */
public class NodeFilterByStringLength extends NodeETL implements Serializable {
	private static final long serialVersionUID = 1L;

	public String inputCol;
	public String minLength;
	public String maxLength;

	public NodeFilterByStringLength() {
		super();
	}

	public NodeFilterByStringLength(int nodeId, String name, String inputCol, String minLength, String maxLength) {
		super(nodeId, name);
		this.inputCol = inputCol;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
	
	public void validate() throws Exception{
		// isEmpty on the underlying RDD runs a Spark job before the filter itself.
		if (null == dataFrame || (null != dataFrame && dataFrame.rdd().isEmpty())) {
			throw new Exception("input dataframe cannot be null or empty");
		}
		else
		{
			// isNumeric accepts digits only, so a negative bound such as "-1" or a decimal is
			// rejected here.
			if(!StringUtils.isNumeric(minLength) || !StringUtils.isNumeric(maxLength) )
			{
				throw new Exception("exception: minLength Value and/or maxLength Value is not a valid number.");
			}
			// Equal bounds pass, keeping only strings of exactly that length.
			if(Integer.parseInt(maxLength) < Integer.parseInt(minLength) ){
				throw new Exception("maxLength value should be greater than minLength value ");
			}
		}
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		validate();
		Dataset<Row> out = dataFrame;
		// between is inclusive at both ends: minLength 2 and maxLength 4 keep lengths 2, 3 and 4.
		// Rows whose column is null get a null length and are dropped by where.
		out = this.dataFrame.select(functions.col("*")).where(functions.length(this.dataFrame.col(inputCol)).between(minLength,
		maxLength));
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
	
	
}
