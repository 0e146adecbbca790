/*
 * Scores the incoming data with an H2O MOJO model and appends the first two class probabilities as
 * numeric columns p0 and p1. getOutputSchema declares those two columns on the input schema.
 * execute drops the model's own prediction columns, so the emitted frame matches that schema.
 */
package fire.nodes.h2o

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.h2o.H2OContext
import org.apache.spark.sql.functions.{col, map_values}

import scala.beans.BeanProperty

class NodeH2OXGBoostScore() extends NodeH2O {

  def this(i: Int, nme: String){
    this()
    id = i
    name = nme
  }
  @BeanProperty var isTestData: Boolean = true
  override def canRunSynchronous() = false

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // inputSchema itself is modified and returned rather than copied.
    inputSchema.addColumn("p0", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    inputSchema.addColumn("p1", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    inputSchema
  }

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    implicit val sc = jobContext.sc
    implicit val h2oContext = H2OContext.getOrCreate()

    // the model's class probabilities, in the order of its response classes
    val probabilities = map_values(col(mojoModel.getDetailedPredictionCol + ".probabilities"))
    // With probabilities {"no" -> 0.8, "yes" -> 0.2}, p0 is 0.8 and p1 is 0.2; any further classes
    // are not kept.
    val scored = mojoModel.transform(dataFrame).withColumn("p0", probabilities(0)).withColumn("p1", probabilities(1))
      .drop(mojoModel.getPredictionCol, mojoModel.getDetailedPredictionCol)

    passDataFrameToNextNodesAndExecute(jobContext, scored)
  }
}
