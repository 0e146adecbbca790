package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 *  The matching string in input column is replaced by the string in “Regular Expression with replacement string”. 
 */
public class NodeFindAndReplaceUsingRegex extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	public String[] inputCols;
	public String searchPattern; // The string or regular expression that will be replaced.
	public String replacePattern;  // The string that will replace the matching sub-string.
	
	public NodeFindAndReplaceUsingRegex() {
		super();
	}

	public NodeFindAndReplaceUsingRegex(int nodeId, String name, String[] inputCols, String outputCol,
			String searchPattern, String replacePattern) {
		super(nodeId, name);
		this.inputCols = inputCols;
		this.searchPattern = searchPattern;
		this.replacePattern = replacePattern;
	}
	
	// pyspark code generation
	public void generatePysparkCode(StringBuffer sb,Workflow wf,int numTabs) throws Exception{		
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf,this);
		String temp="";
		// The first column starts the assignment, and each later column extends the same chain
		// through a fixed "tempColName". Raw strings hand the Java regular expression on as it is.
		for (int i=0;i<inputCols.length;i++){
			String inputCol=inputCols[i];
			if (i==0)
				temp+= outputDF+"="+inputDF+".select(\"*\",  F.regexp_replace(\""+ inputCol+ "\",r\"\"\""+searchPattern+"\"\"\",r\"\"\""+replacePattern+"\"\"\").alias(\"tempColName\")).drop(\""+inputCol+"\").withColumnRenamed(\"tempColName\",\""+inputCol+"\")\n";
			else
				temp+= ".select(\"*\",  F.regexp_replace(\""+ inputCol+ "\",r\"\"\""+searchPattern+"\"\"\",r\"\"\""+replacePattern+"\"\"\").alias(\"tempColName\")).drop(\""+inputCol+"\").withColumnRenamed(\"tempColName\",\""+inputCol+"\")\n";		
		}
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> out = dataFrame;
		int i=0;
		// Blank names are skipped. Every other column gets its values replaced and ends up as the
		// last column, under its original name.
		for(String cn:inputCols){
			if(cn.trim().length()==0){
				i++;
			}
			else{
				String tempColName=newColumnName(cn);
				// searchPattern is a Java regular expression applied to every match, and
				// replacePattern may refer to groups as $1.
				out=out.select(functions.col("*"),functions.regexp_replace(functions.col(cn),searchPattern,replacePattern).
							 alias(tempColName)).drop(cn).
							 withColumnRenamed(tempColName,cn);
			}
		}
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
	
	/**
	 * The temporary name must not match an existing column, because the drop and rename act on
	 * names.
	 */
	private String newColumnName(String oldColumnName)
	{
		return oldColumnName+"-Temp";
	}
}
