/*
 * Adds integer date and time parts of one column as new columns, each chosen by its own flag.
 * execute, getOutputSchema and generatePysparkCode check the flags in the same fixed order: year,
 * month, day of month, hour, minute, second, week of year. Each of them names the new column
 * <inputCol>_<part>, so the schema and the generated code list columns in the same order as the
 * live DataFrame. With no flag set the data passes through unchanged.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeDateTimeFieldExtract extends NodeETL implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Source column for every extraction; its name is also the prefix of each output column.
	 */
	public String inputCol;
	public boolean extractYear = false;
	public boolean extractMonth = false;
	public boolean extractDayOfMonth = false;
	public boolean extractHour = false;
	public boolean extractMinute = false;
	public boolean extractSecond = false;
	public boolean extractWeekOfYear = false;
		
	public NodeDateTimeFieldExtract() {
		super();
	}
	
	
	// pyspark code generation
	public void generatePysparkCode(StringBuffer sb,Workflow wf,int numTabs)throws Exception{
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf,this);
		// Imports all seven functions whatever the flags, so the generated block always starts
		// with the same line.
		String temp ="from pyspark.sql.functions import year, month, dayofmonth, hour, minute, second, weekofyear\n";
		if (extractYear) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_year\", year("+inputDF+"[\""+inputCol+"\"]))\n";
			// Rebinds the input DataFrame's variable to the widened frame so the next enabled part
			// builds on it; outputDF finally takes the last one.
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractMonth) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_month\", month("+inputDF+"[\""+inputCol+"\"]))\n";
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractDayOfMonth) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_dayofmonth\", dayofmonth("+inputDF+"[\""+inputCol+"\"]))\n";
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractHour) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_hour\", hour("+inputDF+"[\""+inputCol+"\"]))\n";
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractMinute) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_minute\", minute("+inputDF+"[\""+inputCol+"\"]))\n";
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractSecond) {
			String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_second\", second("+inputDF+"[\""+inputCol+"\"]))\n";
			stmt+=inputDF+"=df_stmt\n";
			temp+=stmt;
		}
		
		if (extractWeekOfYear) {
		  String stmt = "df_stmt="+inputDF+".withColumn(\""+inputCol+"_weekofyear\", weekofyear("+inputDF+"[\""+inputCol+"\"]))\n";
		  stmt+=inputDF+"=df_stmt\n";
		  temp+=stmt;
		}
		
		temp+=outputDF+" = "+inputDF+"\n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
		
	public NodeDateTimeFieldExtract(int nodeId, String name) {
		super(nodeId, name);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		// Each enabled part selects all current columns plus one new one, so with inputCol ts and
		// only extractYear and extractHour set, the result ends with ts_year, ts_hour.
		Dataset<Row> newDf = this.dataFrame;
		if (extractYear) {
			// newDf.col(inputCol) is taken from the current frame, which still holds the original
			// column because only new columns are appended.
			newDf = newDf.select(functions.col("*"), functions.year(newDf.col(inputCol)).alias(inputCol+"_year"));
		}
		
		if (extractMonth) {
			newDf = newDf.select(functions.col("*"), functions.month(newDf.col(inputCol)).alias(inputCol+"_month"));
		}
		
		if (extractDayOfMonth) {
			newDf = newDf.select(functions.col("*"), functions.dayofmonth(newDf.col(inputCol)).alias(inputCol+"_dayofmonth"));
		}
		
		if (extractHour) {
			newDf = newDf.select(functions.col("*"), functions.hour(newDf.col(inputCol)).alias(inputCol+"_hour"));
		}
		
		if (extractMinute) {
			newDf = newDf.select(functions.col("*"), functions.minute(newDf.col(inputCol)).alias(inputCol+"_minute"));
		}
		
		if (extractSecond) {
			newDf = newDf.select(functions.col("*"), functions.second(newDf.col(inputCol)).alias(inputCol+"_second"));
		}
		
		if (extractWeekOfYear) {
			newDf = newDf.select(functions.col("*"), functions.weekofyear(newDf.col(inputCol)).alias(inputCol+"_weekofyear"));
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, newDf);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema){
		// Every part column is declared INTEGER and NUMERIC, matching the integer results of the
		// Spark date functions.
		if (extractYear) {
			inputSchema.addColumn(this.inputCol+ "_year", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractMonth) {
			inputSchema.addColumn(this.inputCol+ "_month", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractDayOfMonth) {
			inputSchema.addColumn(this.inputCol + "_dayofmonth", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractHour) {
			inputSchema.addColumn(this.inputCol + "_hour", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractMinute) {
			inputSchema.addColumn(this.inputCol+ "_minute", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractSecond) {
			inputSchema.addColumn(this.inputCol + "_second", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		
		if (extractWeekOfYear) {
			inputSchema.addColumn(this.inputCol + "_weekofyear", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		return inputSchema;
	}

}
