/*
 * Trains an H2O Naive Bayes classifier on the incoming Spark data frame. Each bean field matches
 * one NaiveBayesParameters setting. execute converts the frame to an H2OFrame, sets it as training
 * data and lets setParameters copy the fields across. It then trains synchronously and passes the
 * model plus the original, unscored data frame to the next nodes.
 */
package fire.nodes.h2o

import fire.context.JobContext
import hex.naivebayes.NaiveBayesModel.NaiveBayesParameters
import hex.naivebayes.NaiveBayes
import org.apache.spark.h2o.H2OContext

import scala.beans.BeanProperty

class NodeH2ONaiveBayes() extends NodeH2OEstimator {

  @BeanProperty var response_column: String = _
  /**
   * Defaults to 0 when unset, which H2O treats as no cross-validation.
   */
  @BeanProperty var nfolds: Int = _
  @BeanProperty var seed: Long = -1
  @BeanProperty var fold_assignment: String = _
  @BeanProperty var fold_column: String = _
  @BeanProperty var keep_cross_validation_predictions = false
  @BeanProperty var keep_cross_validation_fold_assignment = false
  @BeanProperty var ignored_columns: Array[String] = _
  @BeanProperty var ignore_const_cols = true
  @BeanProperty var score_each_iteration: Boolean = _
  @BeanProperty var balance_classes = false
  @BeanProperty var class_sampling_factors: String = _
  @BeanProperty var max_after_balance_size = 5.0f
  @BeanProperty var laplace = .0
  @BeanProperty var min_sdev = 1e-3
  @BeanProperty var eps_sdev = 0.0
  @BeanProperty var min_prob = 1e-3
  @BeanProperty var eps_prob = 0.0
  @BeanProperty var compute_metrics = true
  @BeanProperty var max_runtime_secs = .0

  override def canRunSynchronous() = false

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
   * Copies the fields into nbParams. String and array settings that are empty or null are skipped,
   * so H2O's own defaults stay in place, while numeric and boolean fields are always written, even
   * when left at their initial values.
   */
  def setParameters(nbParams: NaiveBayesParameters): Unit = {

    if (!H2OHelper.isEmpty(response_column)) {
      nbParams._response_column = response_column
    }

    nbParams._nfolds = nfolds
    nbParams._seed = seed

    if (!H2OHelper.isEmpty(fold_assignment)) {
      // The text is mapped to H2O's fold-assignment enum by H2OEnumHelper.
      nbParams._fold_assignment = H2OEnumHelper.get_fold_assignment(fold_assignment)
    }

    if (!H2OHelper.isEmpty(fold_column)) {
      // Only the fold column name is trimmed; the response column is passed exactly as entered.
      nbParams._fold_column = fold_column.trim
    }

    nbParams._keep_cross_validation_predictions = keep_cross_validation_predictions
    nbParams._keep_cross_validation_fold_assignment = keep_cross_validation_fold_assignment

    if (ignored_columns != null) {
      nbParams._ignored_columns = ignored_columns
    }

    nbParams._ignore_const_cols = ignore_const_cols
    nbParams._score_each_iteration = score_each_iteration
    nbParams._balance_classes = balance_classes

    // "1.0, 2.5" is trimmed and split on commas into ["1.0", " 2.5"]. parseFloat ignores the
    // spaces around each entry, giving [1.0f, 2.5f]; a non-numeric entry throws
    // NumberFormatException.
    if (class_sampling_factors != null && class_sampling_factors.length > 0) {
      nbParams._class_sampling_factors = class_sampling_factors.trim.split(",").map(_.toFloat)
    }

    nbParams._max_after_balance_size = max_after_balance_size
    nbParams._laplace = laplace
    nbParams._min_sdev = min_sdev
    nbParams._eps_sdev = eps_sdev
    nbParams._min_prob = min_prob
    nbParams._eps_prob = eps_prob
    nbParams._compute_metrics = compute_metrics
    nbParams._max_runtime_secs = max_runtime_secs

  }


  @Override
  override def execute(jobContext: JobContext): Unit = {
    implicit val sc = jobContext.sc
    implicit val h2oContext = H2OContext.getOrCreate()

    import h2oContext.implicits._
    val h2otrainframe = h2oContext.asH2OFrame(dataFrame)

    val nbParams = new NaiveBayesParameters()
    nbParams._train = h2otrainframe

    setParameters(nbParams)

    val nb = new NaiveBayes(nbParams)
    // get blocks until the H2O training job has finished and yields the trained model.
    val nbModel = nb.trainModel.get

    jobContext.workflowctx.out(this, "Naive Bayes Model Summary:  " + nbModel._output._model_summary, 2)
    // Downstream nodes receive the trained model and the training frame, not predictions.
    passH2OModelToNextNodes(jobContext, nbModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
