/*
 * Reads an H2O MOJO model from a file and hands it, together with the unchanged input data frame,
 * to the next nodes. The configured path gets the model uuid appended only when hexModel is
 * already set. It is then resolved by HDFSUtil against the job's home directory and user, and only
 * the path component of the result is read.
 */
package fire.nodes.h2o

import java.net.URI

import ai.h2o.sparkling.ml.models.H2OMOJOModel
import fire.context.JobContext
import fire.fs.hdfs.HDFSUtil
import fire.workflowengine.Node
import org.apache.spark.h2o.H2OContext
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty

/**
 * Loads H2O Model from MOJO
 */
class NodeH2OModelLoad() extends NodeH2OEstimator {

  @BeanProperty var path: String = ""
  val logger = LoggerFactory.getLogger(classOf[NodeH2OModelLoad])

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous() = false

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    implicit val sc = jobContext.sc
    implicit val h2oContext = H2OContext.getOrCreate()

    var pathWithUuid = path

    if (hexModel != null) {
      pathWithUuid = Node.addModelUuid(path, hexModel.uuid)
    }

    jobContext.workflowctx.out(this, "Loading H2O Model from : " + pathWithUuid)

    var runningOnCluster = false
    if (jobContext.runningOn == JobContext.RUNNING_CLUSTER) {
      runningOnCluster = true
    }

    val p = HDFSUtil.getHDFSPath(runningOnCluster, jobContext.homeDir, pathWithUuid, jobContext.userName)
    jobContext.workflowctx.out(this, "Loading H2O Model from : " + p)

    val uri = new URI(p)
    val model_read = H2OMOJOModel.createFromMojo(uri.getPath)

    logger.info("Successfully loaded H2O Model from : " + p)
    jobContext.workflowctx.out(this, "Successfully loaded H2O Model from : " + p)

    // The loaded model is handed on before the input frame goes to the next nodes.
    passH2OModelToNextNodes(jobContext, model_read)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
