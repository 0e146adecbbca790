/*
 * Checks a Spark DataFrame against rules held in validation, one per line as
 * columnname,columntype,required,defaultvalue. execute parses the rules and compares each ruled
 * column's Fire type with the input's. It reports mismatches and absent columns through the
 * workflow context, adds required absent columns holding their default, and fills nulls in present
 * ruled columns with their defaults. It then shows a summary table and passes the frame to the
 * next nodes. getOutputSchema repeats the parsing so the schema shown downstream also gains the
 * required absent columns.
 */
package fire.nodes.validation

import fire.context.JobContext
import fire.output.OutputTable
import fire.workflowengine.{FireSchema, Node, Workflow}
import scala.beans.{BeanProperty}
import scala.collection.mutable.ArrayBuffer

class NodeSchemaValidation extends Node with Serializable {

  /**
   * Newline-separated rule lines; an empty value still yields one empty line, which fails the
   * four-field check.
   */
  @BeanProperty var validation: String = ""

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  /**
    * Execute: Used to execute the Node(tool) functionality.
    * it has to be implemented by all the tools
    */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val validations = validation.split("\n")
    val colNames: ArrayBuffer[String] = ArrayBuffer[String]()
    val colTypes: ArrayBuffer[String] = ArrayBuffer[String]()
    val requires: ArrayBuffer[String] = ArrayBuffer[String]()
    val defaultValues: ArrayBuffer[String] = ArrayBuffer[String]()
    println("validations length: " + validations.length)
    for (i <- 0 until validations.length) {
      // String.split drops trailing empty fields, so a rule such as "age,integer,true," yields
      // three fields and throws.
      val validation = validations(i).split(",")
      if (validation.length != 4) {
        throw new Exception("Rule number " + (i + 1) + " is missing some field, required fields columnname, columntype, required & deafultvalue.")
      }
      colNames += validation(0)
      colTypes += validation(1)
      requires += validation(2)
      defaultValues += validation(3)
    }
    // Starts as the input frame and gains one literal column per required absent rule.
    var resultDf = dataFrame
    val inputColName = dataFrame.schema.fields.map(field => field.name)
    val inputColType = dataFrame.schema.fields.map(field => field.dataType)
    val inputcolNameToColType = inputColName.zip(inputColType)
    // Only columns found in the input are put here, so the later null fill never touches the
    // columns added by withColumn.
    val mapValues = new java.util.HashMap[String, Any]()
    val numRows = colNames.length
    // Row 0 is the header, and row i+1 belongs to rule i; rows for absent columns stay null.
    val matrix: Array[Array[String]] = Array.ofDim(numRows + 1, 3)
    matrix(0)(0) = "Column Name"
    matrix(0)(1) = "Column Type"
    matrix(0)(2) = "Input Column Type"
    for (i <- 0 until colNames.length) {
      val cname = colNames(i)
      if (inputColName.contains(cname)) {
        val cindex = inputColName.indexOf(cname)
        val ctype = inputColType(cindex)
        val inputfireType = FireSchema.getType(ctype).getName()
        val fireType = FireSchema.getType(colTypes(i)).getName()
        // Both sides go through FireSchema.getType, so a Spark type and a rule's type string are
        // compared by the same name.
        if (inputfireType != fireType) {
          jobContext.workflowctx.out(this, "Schema is not matching for column name: " + cname + " with input column type is  " + inputfireType + ".")
        }
        matrix(i + 1)(0) = cname
        matrix(i + 1)(1) = fireType
        matrix(i + 1)(2) = inputfireType
        mapValues.put(cname, defaultValues(i))
      } else {
        jobContext.workflowctx.out(this, "Column Name: " + cname + " is not there in the input dataframe.")
        // Only a case-insensitive "true" adds the column; an absent optional column is only
        // reported.
        if (requires(i).toLowerCase.equals("true")) {
          // lit of a String makes a string column, which matches the STRING type that
          // getOutputSchema declares.
          resultDf = resultDf.withColumn(cname, org.apache.spark.sql.functions.lit(defaultValues(i)))
        }
      }
    }
    val outputTable = new OutputTable()
    outputTable.id = this.id
    outputTable.name = this.name
    outputTable.title = "SchemaValidation"
    outputTable.cellValues = matrix
    outputTable.resultType = 3
    jobContext.workflowctx.outTable(this, outputTable)
    jobContext.workflowctx.out(this, "Replacing the empty value with default value")
    // na.fill with a map replaces nulls only in the named columns, each with its own default.
    resultDf = resultDf.na.fill(mapValues)
    passDataFrameToNextNodesAndExecute(jobContext, resultDf)
  }

  /**
   * Mutates and returns the passed inputSchema rather than a copy, and it throws on a malformed
   * rule in the same way as execute.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val validations = validation.split("\n")
    val colName: ArrayBuffer[String] = ArrayBuffer[String]()
    val required: ArrayBuffer[String] = ArrayBuffer[String]()
    for (i <- 0 until validations.length) {
      val validation = validations(i).split(",")
      if (validation.length != 4) {
        throw new Exception("Rule number " + (i + 1) + " is missing some field, required fields columnname, columntype, required & deafultvalue.")
      }
      colName += validation(0)
      required += validation(2)
    }
    val colNames = inputSchema.getColNames()
    val colTypes = inputSchema.getColTypes()
    for(i <- 0 until colName.length) {
      if(!colNames.contains(colName(i))) {
        if(required(i).toLowerCase.equals("true")) {
          // Added as STRING/TEXT whatever columntype the rule gives, because execute inserts the
          // default as a string literal.
          inputSchema.addColumn(colName(i), FireSchema.Type.STRING, FireSchema.MLType.TEXT)
        }
      }
    }
    inputSchema
  }

}
