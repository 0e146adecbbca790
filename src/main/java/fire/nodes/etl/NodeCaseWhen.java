/*
 * Adds one derived column to a Spark DataFrame from paired SQL conditions and values, either by
 * running a generated CASE WHEN query or by emitting equivalent PySpark code. Both paths register
 * the input as a temporary view, append " as <outputCol> from <view>" to the SELECT built by
 * generateSql, and run the result. getOutputSchema predicts the new column's type from the same
 * fields.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeCaseWhen extends NodeETL implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Paired by index with values. A pair is used only when both sides are non-blank after
	 * trimming, so values must be at least as long as this array.
	 */
	public String[] whenConditions = new String[0]; // list of when conditions
	public String[] values = new String[0]; // list of values
	public String outputCol=""; // name of the output column 
	public String finallyElse=""; // a default value if none of above matches
	
	public NodeCaseWhen() {
		super();
	}
	
	public NodeCaseWhen(int nodeId,String name) {
		super(nodeId,name);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf,this);
		// The view name carries the node id, e.g. fire_temp_table_case_when_7 for node 7, while
		// execute uses the bare name.
		String fire_temp_table_case_when="fire_temp_table_case_when_"+id;
		String temp=inputDF+".createOrReplaceTempView(\""+fire_temp_table_case_when+"\") \n";
		String sql=generateSql();
		sql=sql+" as "+outputCol.trim()+" from "+fire_temp_table_case_when;
		// Triple quotes, because string values are given in double quotes.
		temp+=outputDF+"= spark.sql(\"\"\""+sql+"\"\"\") \n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(outputCol.length()==0 ){
			throw new Exception("Output Column Name not specified");
		}
		
		String tempTable="fire_temp_table_case_when";
		dataFrame.registerTempTable(tempTable); 
		String sql = generateSql(); 
		
		sql = sql  + " as " + outputCol.trim()+ " from "+tempTable;
		Dataset<Row> result = jobContext.session().sql(sql);
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}
	
	
	/**
	 * Each usable pair opens a new CASE nested in the previous ELSE, so numEnds ENDs close them.
	 * Example: conditions a>1 and a>0, values 'x' and 'y', and else 'z' give select *,  case when
	 * a>1 then 'x'  else  case when  a>0 then 'y'  ELSE 'z'  END  END.
	 */
	public String generateSql(){ 
		boolean addElse=false;
		int numEnds=0;
		String sql= "select *, "; 
		for(int i=0;i<whenConditions.length;i++){ 
			String whenCondition=whenConditions[i].trim();
			String  value=values[i].trim();
			
			if(whenCondition.length()!=0 && value.length()!=0) {
				if(addElse) {
					sql += " else ";
				}
				sql += " case when ";
				sql+= " " + whenCondition + " then " + value + " ";
				addElse=true;
				numEnds++;
			}
		}
		if(finallyElse.trim().length()>0){ 
			// With no CASE opened, the else value alone is the column.
			sql+=(numEnds>0 ? " ELSE " : " ")+finallyElse.trim()+" ";
		}
		for(int i=0;i<numEnds;i++){
			sql+=" END ";
		}		
		return sql;
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema){
		// Stays INTEGER unless any value or the else text contains a double quote, which marks a
		// string literal and switches the type to STRING.
		FireSchema.Type typ=FireSchema.Type.INTEGER;
		for(int i=0;i<values.length;i++){
			if(values[i].contains("\""))
				typ=FireSchema.Type.STRING;
		}
		
		if(finallyElse.contains("\""))
			typ=FireSchema.Type.STRING;
		
		inputSchema.addColumn(outputCol.trim(), typ, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}

}
