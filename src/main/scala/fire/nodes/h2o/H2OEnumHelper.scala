/*
 * Translates setting strings into the H2O library's enum constants for GLM, deep learning, tree,
 * GLRM, PCA, SVD, k-means, word2vec and XGBoost model parameters. Each method is a stateless chain
 * of exact, case-sensitive string comparisons that returns the first matching constant and
 * otherwise falls back to a fixed default, so an unrecognised non-null value does not throw but
 * selects that default. Most methods test for null first and map it to the same constant as their
 * fallback. The methods that call equals directly need a non-null argument. The methods share no
 * state and can be called in any order.
 */
package fire.nodes.h2o

/**
 * A singleton holding only pure lookups, so it needs no instance or initialisation before use.
 */
object H2OEnumHelper {
  /**
   * Maps a GLM solver name to its Solver constant. Example: "L_BFGS" returns Solver.L_BFGS, while
   * "l_bfgs" or "LBFGS" fail every exact comparison and return AUTO.
   */
  def get_solver(solver: String) = {
    // Scala's == on String is null-safe and compares content, so null would also reach the final
    // else; this branch only makes the AUTO default explicit.
    if (solver == null) hex.glm.GLMModel.GLMParameters.Solver.AUTO
    else if (solver == "IRLSM") hex.glm.GLMModel.GLMParameters.Solver.IRLSM
    else if (solver == "L_BFGS") hex.glm.GLMModel.GLMParameters.Solver.L_BFGS
    else if (solver == "COORDINATE_DESCENT_NAIVE") hex.glm.GLMModel.GLMParameters.Solver.COORDINATE_DESCENT_NAIVE
    else if (solver == "COORDINATE_DESCENT") hex.glm.GLMModel.GLMParameters.Solver.COORDINATE_DESCENT
    else if (solver == "GRADIENT_DESCENT_LH") hex.glm.GLMModel.GLMParameters.Solver.GRADIENT_DESCENT_LH
    else if (solver == "GRADIENT_DESCENT_SQERR") hex.glm.GLMModel.GLMParameters.Solver.GRADIENT_DESCENT_SQERR
    else hex.glm.GLMModel.GLMParameters.Solver.AUTO
  }

  /**
   * Maps a fold assignment name; only the capitalised names Random, Modulo and Stratified are
   * recognised, and anything else gives AUTO.
   */
  def get_fold_assignment(fold_assignment: String) = {
    if (fold_assignment == null) hex.Model.Parameters.FoldAssignmentScheme.AUTO
    else if (fold_assignment == "Random") hex.Model.Parameters.FoldAssignmentScheme.Random
    else if (fold_assignment == "Modulo") hex.Model.Parameters.FoldAssignmentScheme.Modulo
    else if (fold_assignment == "Stratified") hex.Model.Parameters.FoldAssignmentScheme.Stratified
    else hex.Model.Parameters.FoldAssignmentScheme.AUTO
  }

  /**
   * Maps a capitalised link name such as "Logit" or "Ologit" to the lowercase Link constant; null
   * or unknown text yields family_default rather than a concrete link. Example: "logit" misses the
   * "Logit" test and returns family_default.
   */
  def get_link(link: String) = {
    if (link == null) hex.glm.GLMModel.GLMParameters.Link.family_default
    else if (link == "Identity") hex.glm.GLMModel.GLMParameters.Link.identity
    else if (link == "Logit") hex.glm.GLMModel.GLMParameters.Link.logit
    else if (link == "Log") hex.glm.GLMModel.GLMParameters.Link.log
    else if (link == "Inverse") hex.glm.GLMModel.GLMParameters.Link.inverse
    else if (link == "Tweedie") hex.glm.GLMModel.GLMParameters.Link.tweedie
    else if (link == "Multinomial") hex.glm.GLMModel.GLMParameters.Link.multinomial
    else if (link == "Ologit") hex.glm.GLMModel.GLMParameters.Link.ologit
    else if (link == "Oprobit") hex.glm.GLMModel.GLMParameters.Link.oprobit
    else if (link == "Ologlog") hex.glm.GLMModel.GLMParameters.Link.ologlog
    else hex.glm.GLMModel.GLMParameters.Link.family_default
  }

  /**
   * Maps a distribution name to DistributionFamily. The accepted spellings differ in case:
   * "bernoulli" is matched in lowercase while the others start with a capital, so "Bernoulli" or
   * "gaussian" fall through to AUTO.
   */
  def get_distribution(distribution: String) = {
    if (distribution == null) hex.genmodel.utils.DistributionFamily.AUTO
    else if (distribution == "bernoulli") hex.genmodel.utils.DistributionFamily.bernoulli
    else if (distribution == "Quasibinomial") hex.genmodel.utils.DistributionFamily.quasibinomial
    else if (distribution == "Modified_huber") hex.genmodel.utils.DistributionFamily.modified_huber
    else if (distribution == "Multinomial") hex.genmodel.utils.DistributionFamily.multinomial
    else if (distribution == "Ordinal") hex.genmodel.utils.DistributionFamily.ordinal
    else if (distribution == "Gaussian") hex.genmodel.utils.DistributionFamily.gaussian
    else if (distribution == "Poisson") hex.genmodel.utils.DistributionFamily.poisson
    else if (distribution == "Gamma") hex.genmodel.utils.DistributionFamily.gamma
    else if (distribution == "Tweedie") hex.genmodel.utils.DistributionFamily.tweedie
    else if (distribution == "Huber") hex.genmodel.utils.DistributionFamily.huber
    else if (distribution == "Laplace") hex.genmodel.utils.DistributionFamily.laplace
    else if (distribution == "Quantile") hex.genmodel.utils.DistributionFamily.quantile
    else hex.genmodel.utils.DistributionFamily.AUTO
  }

  /**
   * Maps a GLM family name to Family; null or unknown text falls back to binomial, a concrete
   * family, not an automatic choice. Example: "Negativebinomial" matches, but "NegativeBinomial"
   * returns binomial.
   */
  def get_distribution_family(distribution_family: String) = {
    if (distribution_family == null) hex.glm.GLMModel.GLMParameters.Family.binomial
    else if (distribution_family == "Gaussian") hex.glm.GLMModel.GLMParameters.Family.gaussian
    else if (distribution_family == "Binomial") hex.glm.GLMModel.GLMParameters.Family.binomial
    else if (distribution_family == "Quasibinomial") hex.glm.GLMModel.GLMParameters.Family.quasibinomial
    else if (distribution_family == "Poisson") hex.glm.GLMModel.GLMParameters.Family.poisson
    else if (distribution_family == "Gamma") hex.glm.GLMModel.GLMParameters.Family.gamma
    else if (distribution_family == "Multinomial") hex.glm.GLMModel.GLMParameters.Family.multinomial
    else if (distribution_family == "Tweedie") hex.glm.GLMModel.GLMParameters.Family.tweedie
    else if (distribution_family == "Ordinal") hex.glm.GLMModel.GLMParameters.Family.ordinal
    else if (distribution_family == "Negativebinomial") hex.glm.GLMModel.GLMParameters.Family.negativebinomial
    else hex.glm.GLMModel.GLMParameters.Family.binomial
  }

  /**
   * Only the exact text MeanImputation selects mean imputation, and every other non-null value
   * selects Skip. This is the opposite default to get_missing_value_handling_method, so the two
   * are not interchangeable.
   */
  def get_missing_values_handling(missing_values_handling: String) = {
    // equals is called on the argument, so a null argument throws NullPointerException instead of
    // reaching Skip; callers must supply a value.
    if (missing_values_handling.equals("MeanImputation")) hex.deeplearning.DeepLearningModel.DeepLearningParameters.MissingValuesHandling.MeanImputation
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.MissingValuesHandling.Skip
  }

  /**
   * Maps a categorical encoding scheme name with exact matching. Example: "OneHotExplicit" is
   * recognised, but "onehotexplicit" returns AUTO.
   */
  def get_categorical_encoding(categorical_encoding: String) = {
    if (categorical_encoding == null) hex.Model.Parameters.CategoricalEncodingScheme.AUTO
    else if (categorical_encoding == "OneHotInternal") hex.Model.Parameters.CategoricalEncodingScheme.OneHotInternal
    else if (categorical_encoding == "OneHotExplicit") hex.Model.Parameters.CategoricalEncodingScheme.OneHotExplicit
    else if (categorical_encoding == "Enum") hex.Model.Parameters.CategoricalEncodingScheme.Enum
    else if (categorical_encoding == "Binary") hex.Model.Parameters.CategoricalEncodingScheme.Binary
    else if (categorical_encoding == "Eigen") hex.Model.Parameters.CategoricalEncodingScheme.Eigen
    else if (categorical_encoding == "LabelEncoder") hex.Model.Parameters.CategoricalEncodingScheme.LabelEncoder
    else if (categorical_encoding == "SortByResponse") hex.Model.Parameters.CategoricalEncodingScheme.SortByResponse
    else if (categorical_encoding == "EnumLimited") hex.Model.Parameters.CategoricalEncodingScheme.EnumLimited
    else hex.Model.Parameters.CategoricalEncodingScheme.AUTO
  }

  /**
   * Maps a k-means initialization name. No branch tests for the text Furthest; Furthest is reached
   * only through the fallback, as null and any misspelling are.
   */
  def get_initr(init: String) = {
    if (init == null) hex.kmeans.KMeans.Initialization.Furthest
    else if (init == "Random") hex.kmeans.KMeans.Initialization.Random
    else if (init == "PlusPlus") hex.kmeans.KMeans.Initialization.PlusPlus
    else if (init == "User") hex.kmeans.KMeans.Initialization.User
    else hex.kmeans.KMeans.Initialization.Furthest
  }

  /**
   * Maps a GLRM initialization name. PlusPlus has no branch of its own and is returned as the
   * fallback, so "PlusPlus" and "Svd" both yield PlusPlus.
   */
  def get_initr_glrm(init: String) = {
    if (init == null) hex.genmodel.algos.glrm.GlrmInitialization.PlusPlus
    else if (init == "Random") hex.genmodel.algos.glrm.GlrmInitialization.Random
    else if (init == "SVD") hex.genmodel.algos.glrm.GlrmInitialization.SVD
    else if (init == "User") hex.genmodel.algos.glrm.GlrmInitialization.User
    else if (init == "Power") hex.genmodel.algos.glrm.GlrmInitialization.Power
    else hex.genmodel.algos.glrm.GlrmInitialization.PlusPlus
  }

  /**
   * Maps an SVD method name; GramSVD is the fallback, so only "Power" and "Randomized" change the
   * result.
   */
  def get_svd_method(svd_method: String) = {
    if (svd_method == null) hex.svd.SVDModel.SVDParameters.Method.GramSVD
    else if (svd_method == "Power") hex.svd.SVDModel.SVDParameters.Method.Power
    else if (svd_method == "Randomized") hex.svd.SVDModel.SVDParameters.Method.Randomized
    else hex.svd.SVDModel.SVDParameters.Method.GramSVD
  }

  /**
   * Maps an activation name; plain Rectifier is the fallback with no branch of its own. Because
   * matching is case-sensitive, "Rectifier" and "rectifierwithdropout" both return Rectifier.
   */
  def get_activation_method(activation: String) = {
    if (activation == null) hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.Rectifier
    else if (activation == "Tanh") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.Tanh
    else if (activation == "TanhWithDropout") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.TanhWithDropout
    else if (activation == "RectifierWithDropout") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.RectifierWithDropout
    else if (activation == "Maxout") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.Maxout
    else if (activation == "MaxoutWithDropout") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.MaxoutWithDropout
    else if (activation == "ExpRectifier") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.ExpRectifier
    else if (activation == "ExpRectifierWithDropout") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.ExpRectifierWithDropout
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.Activation.Rectifier
  }

  /**
   * Maps a GLRM regularizer name; null or unknown text gives GlrmRegularizer.None, the library's
   * enum constant, which is unrelated to Scala's Option None.
   */
  def get_glrm_regularizer_method(regularizer: String) = {
    if (regularizer == null) hex.genmodel.algos.glrm.GlrmRegularizer.None
    else if (regularizer == "Quadratic") hex.genmodel.algos.glrm.GlrmRegularizer.Quadratic
    else if (regularizer == "L2") hex.genmodel.algos.glrm.GlrmRegularizer.L2
    else if (regularizer == "L1") hex.genmodel.algos.glrm.GlrmRegularizer.L1
    else if (regularizer == "NonNegative") hex.genmodel.algos.glrm.GlrmRegularizer.NonNegative
    else if (regularizer == "OneSparse") hex.genmodel.algos.glrm.GlrmRegularizer.OneSparse
    else if (regularizer == "UnitOneSparse") hex.genmodel.algos.glrm.GlrmRegularizer.UnitOneSparse
    else if (regularizer == "Simplex") hex.genmodel.algos.glrm.GlrmRegularizer.Simplex
    else hex.genmodel.algos.glrm.GlrmRegularizer.None
  }

  /**
   * Maps a GLRM loss name, with Quadratic as both the first test and the fallback. equals is
   * invoked on the argument, so a null loss throws NullPointerException and callers must pass a
   * value.
   */
  def get_glrm_loss_method(loss: String) = {
    if (loss.equals("Quadratic")) hex.genmodel.algos.glrm.GlrmLoss.Quadratic
    else if (loss.equals("Absolute")) hex.genmodel.algos.glrm.GlrmLoss.Absolute
    else if (loss.equals("Huber")) hex.genmodel.algos.glrm.GlrmLoss.Huber
    else if (loss.equals("Poisson")) hex.genmodel.algos.glrm.GlrmLoss.Poisson
    else if (loss.equals("Logistic")) hex.genmodel.algos.glrm.GlrmLoss.Logistic
    else if (loss.equals("Hinge")) hex.genmodel.algos.glrm.GlrmLoss.Hinge
    else if (loss.equals("Categorical")) hex.genmodel.algos.glrm.GlrmLoss.Categorical
    else if (loss.equals("Ordinal")) hex.genmodel.algos.glrm.GlrmLoss.Ordinal
    else hex.genmodel.algos.glrm.GlrmLoss.Quadratic
  }

  /**
   * Maps an initial weight distribution name; UniformAdaptive is the fallback, so only "Uniform"
   * and "Normal" change the result.
   */
  def get_initial_weight_distribution_method(initial_weight_distribution: String) = {
    if (initial_weight_distribution == null) hex.deeplearning.DeepLearningModel.DeepLearningParameters.InitialWeightDistribution.UniformAdaptive
    else if (initial_weight_distribution == "Uniform") hex.deeplearning.DeepLearningModel.DeepLearningParameters.InitialWeightDistribution.Uniform
    else if (initial_weight_distribution == "Normal") hex.deeplearning.DeepLearningModel.DeepLearningParameters.InitialWeightDistribution.Normal
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.InitialWeightDistribution.UniformAdaptive
  }

  /**
   * Maps a deep learning loss name; null or unknown text gives Loss.Automatic. Example:
   * "CrossEntropy" matches, but "Cross_Entropy" returns Automatic.
   */
  def get_loss_method(loss: String) = {
    if (loss == null) hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Automatic
    else if (loss == "Quadratic") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Quadratic
    else if (loss == "CrossEntropy") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.CrossEntropy
    else if (loss == "ModifiedHuber") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.ModifiedHuber
    else if (loss == "Huber") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Huber
    else if (loss == "Absolute") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Absolute
    else if (loss == "Quantile") hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Quantile
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.Loss.Automatic
  }

  /**
   * Maps a tree histogram type; four names are recognised, and everything else, including null,
   * yields AUTO.
   */
  def get_histogram_type_method(histogram_type: String) = {
    if (histogram_type == null) hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.AUTO
    else if (histogram_type == "UniformAdaptive") hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.UniformAdaptive
    else if (histogram_type == "Random") hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.Random
    else if (histogram_type == "QuantilesGlobal") hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.QuantilesGlobal
    else if (histogram_type == "RoundRobin") hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.RoundRobin
    else hex.tree.SharedTreeModel.SharedTreeParameters.HistogramType.AUTO
  }

  /**
   * Maps a class sampling method; only the exact text Stratified changes the result, and anything
   * else, including null, gives Uniform.
   */
  def get_sampling_method(class_sampling_method: String) = {
    if (class_sampling_method == null) hex.deeplearning.DeepLearningModel.DeepLearningParameters.ClassSamplingMethod.Uniform
    else if (class_sampling_method == "Stratified") hex.deeplearning.DeepLearningModel.DeepLearningParameters.ClassSamplingMethod.Stratified
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.ClassSamplingMethod.Uniform
  }

  /**
   * Null-tolerant counterpart of get_missing_values_handling with the opposite default: only the
   * exact text Skip gives Skip, while null and every other value give MeanImputation.
   */
  def get_missing_value_handling_method(missing_values_handling: String) = {
    if (missing_values_handling == null) hex.deeplearning.DeepLearningModel.DeepLearningParameters.MissingValuesHandling.MeanImputation
    else if (missing_values_handling == "Skip") hex.deeplearning.DeepLearningModel.DeepLearningParameters.MissingValuesHandling.Skip
    else hex.deeplearning.DeepLearningModel.DeepLearningParameters.MissingValuesHandling.MeanImputation
  }

  /**
   * Maps an upper-case transform name; null or unknown text, such as lower-case "standardize",
   * gives TransformType.NONE.
   */
  def get_transform(transform: String) = {
    if (transform == null) hex.DataInfo.TransformType.NONE
    else if (transform == "STANDARDIZE") hex.DataInfo.TransformType.STANDARDIZE
    else if (transform == "NORMALIZE") hex.DataInfo.TransformType.NORMALIZE
    else if (transform == "DEMEAN") hex.DataInfo.TransformType.DEMEAN
    else if (transform == "DESCALE") hex.DataInfo.TransformType.DESCALE
    else hex.DataInfo.TransformType.NONE
  }

  /**
   * Maps a PCA method name; GramSVD is the fallback with no branch of its own, so the text
   * "GramSVD" gives GramSVD only because unknown text lands there too.
   */
  def get_pca_method(pca_method: String) = {
    if (pca_method == null) hex.pca.PCAModel.PCAParameters.Method.GramSVD
    else if (pca_method == "Power") hex.pca.PCAModel.PCAParameters.Method.Power
    else if (pca_method == "Randomized") hex.pca.PCAModel.PCAParameters.Method.Randomized
    else if (pca_method == "GLRM") hex.pca.PCAModel.PCAParameters.Method.GLRM
    else hex.pca.PCAModel.PCAParameters.Method.GramSVD
  }

  /**
   * Maps a PCA implementation name; MTJ_EVD_SYMMMATRIX is the fallback, and each of the other
   * three constants needs its exact upper-case name.
   */
  def get_pca_implementation(pca_implementation: String) = {
    if (pca_implementation == null) hex.pca.PCAImplementation.MTJ_EVD_SYMMMATRIX
    else if (pca_implementation == "MTJ_EVD_DENSEMATRIX") hex.pca.PCAImplementation.MTJ_EVD_DENSEMATRIX
    else if (pca_implementation == "MTJ_SVD_DENSEMATRIX") hex.pca.PCAImplementation.MTJ_SVD_DENSEMATRIX
    else if (pca_implementation == "JAMA") hex.pca.PCAImplementation.JAMA
    else hex.pca.PCAImplementation.MTJ_EVD_SYMMMATRIX
  }

  /**
   * Maps a stopping metric name. Case differs per constant ("deviance", "MSE", "lift_top_group"),
   * so each must be passed exactly as written here; a mismatch such as "mse" gives AUTO.
   */
  def get_stopping_metric(stopping_metric: String) = {
    if (stopping_metric == null) hex.ScoreKeeper.StoppingMetric.AUTO
    else if (stopping_metric == "deviance") hex.ScoreKeeper.StoppingMetric.deviance
    else if (stopping_metric == "logloss") hex.ScoreKeeper.StoppingMetric.logloss
    else if (stopping_metric == "MSE") hex.ScoreKeeper.StoppingMetric.MSE
    else if (stopping_metric == "RMSE") hex.ScoreKeeper.StoppingMetric.RMSE
    else if (stopping_metric == "MAE") hex.ScoreKeeper.StoppingMetric.MAE
    else if (stopping_metric == "RMSLE") hex.ScoreKeeper.StoppingMetric.RMSLE
    else if (stopping_metric == "AUC") hex.ScoreKeeper.StoppingMetric.AUC
    else if (stopping_metric == "lift_top_group") hex.ScoreKeeper.StoppingMetric.lift_top_group
    else if (stopping_metric == "misclassification") hex.ScoreKeeper.StoppingMetric.misclassification
    else if (stopping_metric == "mean_per_class_error") hex.ScoreKeeper.StoppingMetric.mean_per_class_error
    else if (stopping_metric == "custom") hex.ScoreKeeper.StoppingMetric.custom
    else if (stopping_metric == "custom_increasing") hex.ScoreKeeper.StoppingMetric.custom_increasing
    else hex.ScoreKeeper.StoppingMetric.AUTO
  }

  /**
   * Maps a word2vec aggregate method; only the exact text AVERAGE selects averaging, and anything
   * else, including null, gives NONE.
   */
  def get_w2v_aggregateMethod(aggregateMethod: String) = {
    if (aggregateMethod == null) hex.word2vec.Word2VecModel.AggregateMethod.NONE
    else if (aggregateMethod == "AVERAGE") hex.word2vec.Word2VecModel.AggregateMethod.AVERAGE
    else hex.word2vec.Word2VecModel.AggregateMethod.NONE
  }

  import hex.tree.xgboost.XGBoostModel.XGBoostParameters.Booster

  /**
   * Maps a lower-case XGBoost booster name. dart is both the first test and the fallback, so
   * "gbtree" must be spelt exactly or the result is dart. The argument must be non-null because
   * equals is called on it.
   */
  def getBooster(booster: String): Booster =
    if (booster.equals("dart")) Booster.dart
    else if (booster.equals("gblinear")) Booster.gblinear
    else if (booster.equals("gbtree")) Booster.gbtree
    else Booster.dart

  import hex.tree.xgboost.XGBoostModel.XGBoostParameters.DartSampleType
  /**
   * Maps a DART sample type; only "weighted" changes the result from uniform. A null argument
   * throws NullPointerException from equals.
   */
  def getSampleType(sampleType: String): DartSampleType =
    if (sampleType.equals("uniform")) DartSampleType.uniform
    else if (sampleType.equals("weighted")) DartSampleType.weighted
    else DartSampleType.uniform

  import hex.tree.xgboost.XGBoostModel.XGBoostParameters.DMatrixType
  /**
   * Maps a DMatrix type name; auto is tested first and is also the fallback, so only "dense" and
   * "sparse" change the result. Requires a non-null argument.
   */
  def getDMatrixType(dMatrixType: String): DMatrixType =
    if (dMatrixType.equals("auto")) DMatrixType.auto
    else if (dMatrixType.equals("dense")) DMatrixType.dense
    else if (dMatrixType.equals("sparse")) DMatrixType.sparse
    else DMatrixType.auto

  import hex.tree.xgboost.XGBoostModel.XGBoostParameters.Backend
  /**
   * Maps a backend name; "cpu" and "gpu" select those backends, any other non-null text gives
   * auto, and null throws NullPointerException from equals.
   */
  def getBackend(backend: String): Backend =
    if (backend.equals("auto")) Backend.auto
    else if (backend.equals("cpu")) Backend.cpu
    else if (backend.equals("gpu")) Backend.gpu
    else Backend.auto

  import hex.tree.xgboost.XGBoostModel.XGBoostParameters.TreeMethod
  /**
   * Maps a tree method name; auto is the fallback, and approx, exact and hist need exact
   * lower-case text. Example: "Hist" returns auto. Requires a non-null argument.
   */
  def getTreeMethod(treeMethod: String): TreeMethod =
    if (treeMethod.equals("auto")) TreeMethod.auto
    else if (treeMethod.equals("approx")) TreeMethod.approx
    else if (treeMethod.equals("exact")) TreeMethod.exact
    else if (treeMethod.equals("hist")) TreeMethod.hist
    else TreeMethod.auto

}
