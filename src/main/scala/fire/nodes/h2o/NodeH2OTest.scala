/*
 * Checks the H2O integration by converting the incoming data frame to an H2OFrame and back to a
 * Spark frame. It prints the first ten rows before and after the round trip and reports each step
 * to the workflow output. The round-tripped frame, not the input, goes to the next nodes.
 */
package fire.nodes.h2o

import fire.context.JobContext
import org.apache.spark.h2o.H2OContext
import water.fvec.H2OFrame

class NodeH2OTest() extends NodeH2O {

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous() = false

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    test(jobContext)
  }

  def test(jobContext: JobContext): Unit = {
    jobContext.workflowctx.out(this, "Creating H2OContext")

    implicit val sc = jobContext.sc
    implicit val h2oContext = H2OContext.getOrCreate()
    jobContext.workflowctx.out(this, "Successfully created H2OContext")

    dataFrame.show(10)

    import h2oContext.implicits._
    jobContext.workflowctx.out(this, "Converting to H2O Frame")
    // The type ascription triggers the implicit DataFrame-to-H2OFrame conversion imported from
    // h2oContext.implicits.
    val h2oframe: H2OFrame = dataFrame
    jobContext.workflowctx.out(this, "Successfully converted to H2O Frame")

    implicit val sqlContext = jobContext.session.sqlContext

    jobContext.workflowctx.out(this, "Converting back to Spark Frame")
    val out = h2oContext.asSparkFrame(h2oframe)
    jobContext.workflowctx.out(this, "Successfully converted to Spark Frame")
    out.show(10)

    passDataFrameToNextNodesAndExecute(jobContext, out)
  }

}
