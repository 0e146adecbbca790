package fire.nodes.h2o

import fire.context.JobContext
import hex.Model

import scala.beans.BeanProperty

/**
 * An H2O node that trains, saves or loads a model: it holds the H2O model a previous node handed it.
 */
abstract class NodeH2OEstimator extends NodeH2O {

  @BeanProperty var hexModel: Model[_, _, _] = _

  def passModelToNextNodes(jobContext: JobContext, model: Model[_, _, _]): Unit =
    passH2OModelToNextNodes(jobContext, model)

  /** The uuid of a model is its key in H2O: the save node files the model's MOJO under it. */
  implicit class ModelUuid(model: Model[_, _, _]) {
    def uuid: String = model._key.toString
  }
}
