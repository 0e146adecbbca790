package fire.nodes.h2o

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Workflow}
import org.apache.spark.h2o.H2OContext

import scala.beans.BeanProperty

class NodeH2OXGBoostScore() extends NodeH2O {

  def this(i: Int, nme: String){
    this()
    id = i
    name = nme
  }
  @BeanProperty var isTestData: Boolean = true
  override def canRunSynchronous() = false

  /**
   * Adds p0 and p1 to the given inputSchema in place, then returns that same object.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("p0", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    inputSchema.addColumn("p1", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    inputSchema
  }

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    implicit val sc = jobContext.sc
    implicit val h2oContext = H2OContext.getOrCreate()

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
