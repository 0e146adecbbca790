package fire.nodes.h2o

import ai.h2o.sparkling.ml.models.H2OMOJOModel
import fire.context.JobContext
import fire.workflowengine.Node
import hex.Model

import scala.collection.JavaConverters._

/**
 * A node that works in H2O. Besides the data frame, H2O nodes hand the model they made or loaded
 * to the next H2O nodes.
 */
abstract class NodeH2O extends Node {

  /** The MOJO model a previous node loaded. */
  var mojoModel: H2OMOJOModel = _

  /** Hands the model to the next estimator nodes, as their hexModel. */
  def passH2OModelToNextNodes(jobContext: JobContext, model: Model[_, _, _]): Unit =
    nextNodes.asScala.foreach {
      case next: NodeH2OEstimator => next.hexModel = model
      case _ =>
    }

  /** Hands the loaded MOJO model to the next H2O nodes. */
  def passH2OModelToNextNodes(jobContext: JobContext, model: H2OMOJOModel): Unit =
    nextNodes.asScala.foreach {
      case next: NodeH2O => next.mojoModel = model
      case _ =>
    }
}
