/*
 * Casts a list of DataFrame columns to one Fire schema type, either replacing each column or
 * adding a copy named <col>-new. execute first checks, ignoring case, that every listed name
 * exists, and then dfHelper applies the casts one column at a time. getOutputSchema mirrors the
 * same choice on the schema, and generatePysparkCode emits a chained withColumn statement for the
 * same result.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCastColumnType extends Node  implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCastColumnType.class);
	public String[] inputCols;
	public FireSchema.Type outputColType=FireSchema.Type.STRING;
	public boolean replaceExistingCols=true; // replace the original columns with new column names 
	
	
	public NodeCastColumnType() {
		super();
	}

	public NodeCastColumnType(int nodeId,String name) {
		super(nodeId,name);
	}

	/**
	 * Splits on single spaces, so "a  b" yields "a", "" and "b"; dfHelper and getOutputSchema skip
	 * the blank entry.
	 */
	public NodeCastColumnType(int nodeId, String name,String colNames,FireSchema.Type mytype) {
		this(nodeId,name);
		inputCols=colNames.split(" ");
		outputColType=mytype;
	}


	// pyspark code generation
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf,this);
		String temp="";
		
		// A PySpark type instance, such as DoubleType(), as Column.cast takes it.
		String dataType=FireSchema.getSparkSQLType(outputColType)+"()";
		
		// The first column opens the df_cast assignment, and each later column appends one more
		// .withColumn call on its own line. Every cast reads from the input DataFrame, not from
		// df_cast.
		for(int i=0;i<inputCols.length;i++){
			if(replaceExistingCols){
				if(i==0){
					temp+="df_cast = "+inputDF+".withColumn(\""+inputCols[i]+"\", "+inputDF+"[\""+inputCols[i]+"\"].cast("+dataType+"))\n";
				}
				else{
					temp+=".withColumn(\""+inputCols[i]+"\", "+inputDF+"[\""+inputCols[i]+"\"].cast("+dataType+"))\n";
				}
			}
			else{
				if(i==0){
					temp+="df_cast = "+inputDF+".withColumn(\""+inputCols[i]+"-new\", "+inputDF+"[\""+inputCols[i]+"\"].cast("+dataType+"))\n"; 
				}
				else{
					temp+=".withColumn(\""+inputCols[i]+"-new\", "+inputDF+"[\""+inputCols[i]+"\"].cast("+dataType+"))\n"; 
				}
				
			}
		}
		temp+=outputDF+"=df_cast";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(inputCols.length==0){
			throw new Exception("Input Column Name not specified");	
		}
		
		// check if column name exist
		String[] dfColName = dataFrame.columns();
		ArrayList<String> dfColName_lower = new ArrayList<String>();
		for (String s : dfColName)
		{
			dfColName_lower.add(s.toLowerCase());
		}
		for(String s:inputCols)
		{
			// Compares lower-cased names, so a listed "Age" passes for a DataFrame column named
			// "age".
			if (!dfColName_lower.contains(s.toLowerCase()))
				throw new Exception("column name "+s+" does't exist");
		}
		
		Dataset<Row> outDf = dfHelper(this.dataFrame);
			
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}

	
	/**
	 * Casts each non-blank column in turn, feeding each result into the next step. In replace mode
	 * the cast is written to <col>-new, the original is dropped, and the copy is renamed back, so
	 * a replaced column moves to the end of the column order; e.g. columns a, b, c with a replaced
	 * become b, c, a.
	 */
	public Dataset<Row> dfHelper(Dataset<Row> inDf)throws Exception{
		int i = 0;
		DataType dataType = FireSchema.getSparkSQLType(outputColType);
		for(String cn: inputCols){
			if(cn.trim().length()==0)
				i++;
			else{
				Dataset<Row> df1 = null;
				// if users want to cast directly to replace existing column names
				if(replaceExistingCols){
					df1 = inDf.withColumn(cn+"-new", inDf.col(cn).cast(dataType)).drop(cn).withColumnRenamed(cn+"-new",cn);	
				}
				else{
					df1 = inDf.withColumn(cn+"-new", inDf.col(cn).cast(dataType));
				}
				inDf = df1;
				i++;
			}
		}
		return inDf;
	}
	
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema){
		int i = 0;
		FireSchema.Type[] columnTypes=inputSchema.getColTypes();
		if(replaceExistingCols){
			for(String colName: inputCols){
				if(colName.trim().length()==0)
					i++;
				else{
					// Sets the new type at the column's index in the array returned by
					// getColTypes.
					int colIdx=inputSchema.getColIdx(colName);
					columnTypes[colIdx]=outputColType;
					i++;
				}
			}
		}
		else{
			for(String colName: inputCols){
				if(colName.trim().length()==0)
					i++;
				else{
					inputSchema.addColumn(colName+"-new", outputColType, FireSchema.MLType.NUMERIC);
					i++;
				}
			}
		}
		return inputSchema;
	}

}
