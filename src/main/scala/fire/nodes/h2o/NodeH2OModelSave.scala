/*
 * Exports the current H2O model as a MOJO, then passes that model and the unchanged data frame on.
 * The path is suffixed with hexModel's uuid and resolved by HDFSUtil. The file is written to the
 * URI's path component, while the full resolved string is recorded as the save location.
 */
package fire.nodes.h2o

import java.net.URI

import fire.context.JobContext
import fire.fs.hdfs.HDFSUtil
import fire.output.OutputModelSave
import fire.workflowengine.Node
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty

class NodeH2OModelSave() extends NodeH2OEstimator {

  @BeanProperty var path: String = ""
  val logger = LoggerFactory.getLogger(classOf[NodeH2OModelSave])

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous() = false

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {

    logger.info("Saving H2O Model to : " + path)

    var runningOnCluster = false
    if (jobContext.runningOn == JobContext.RUNNING_CLUSTER) {
      runningOnCluster = true
    }

    // Requires hexModel to be set, since its uuid is read directly and becomes part of the file
    // name.
    val pathWithUuid = Node.addModelUuid(path, hexModel.uuid)
    val p = HDFSUtil.getHDFSPath(runningOnCluster, jobContext.homeDir, pathWithUuid, jobContext.userName)
    jobContext.workflowctx.out(this, "Saving H2O Model to : " + p)

    logger.info("Updated H2O Model path : " + p)

    val uri = new URI(p)
    // The true flag lets exportMojo overwrite an existing file at that path.
    getHexModel.exportMojo(uri.getPath, true)

    logger.info("Successfully saved H2O Model to : " + p)
    jobContext.workflowctx.out(this, "Successfully saved H2O Model to : " + p)

    // Records the uuid and the resolved path p, scheme included, so the workflow can report where
    // the model was saved.
    val outputModelSave = new OutputModelSave
    outputModelSave.model_uuid = hexModel.uuid
    outputModelSave.path = p
    jobContext.workflowctx.outModelSave(this, outputModelSave)

    passModelToNextNodes(jobContext, hexModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

}
