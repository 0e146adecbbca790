/*
 * These tests pin down how H2OEnumHelper turns strings into H2O enum constants. A name in exactly
 * the constant's case maps to that constant, and other strings fall back to a default that differs
 * per method. Null falls back to the default for some mappings and throws for others.
 */
package fire.nodes.h2o

import fire.nodes.h2o.H2OEnumHelper._
import hex.Model.Parameters.FoldAssignmentScheme
import hex.deeplearning.DeepLearningModel.DeepLearningParameters.{Activation, InitialWeightDistribution, MissingValuesHandling}
import hex.genmodel.algos.glrm.GlrmLoss
import hex.genmodel.utils.DistributionFamily
import hex.glm.GLMModel.GLMParameters.{Family, Solver}
import hex.tree.xgboost.XGBoostModel.XGBoostParameters.{Booster, TreeMethod}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class H2OEnumHelperTest {

  @Test
  def exactNamesMapAndOthersFallBack(): Unit = {
    assertEquals(Solver.L_BFGS, get_solver("L_BFGS"))
    // The match is case-sensitive here: lowercase "l_bfgs" falls back to AUTO.
    assertEquals(Solver.AUTO, get_solver("l_bfgs"))
    assertEquals(Solver.AUTO, get_solver(null))
    assertEquals(FoldAssignmentScheme.Stratified, get_fold_assignment("Stratified"))
    assertEquals(DistributionFamily.bernoulli, get_distribution("bernoulli"))
    assertEquals(DistributionFamily.AUTO, get_distribution("Bernoulli"))
    // Null gives binomial, while "Negativebinomial", capitalized differently from the constant,
    // still maps to negativebinomial.
    assertEquals(Family.binomial, get_distribution_family(null))
    assertEquals(Family.negativebinomial, get_distribution_family("Negativebinomial"))
    assertEquals(InitialWeightDistribution.Normal, get_initial_weight_distribution_method("Normal"))
    assertEquals(Activation.Maxout, get_activation_method("Maxout"))
    assertEquals(TreeMethod.hist, getTreeMethod("hist"))
  }

  @Test
  def missingValueMappingsHaveOppositeDefaults(): Unit = {
    // The two missing-value mappings fall back to opposite constants: Skip here, MeanImputation
    // below.
    assertEquals(MissingValuesHandling.Skip, get_missing_values_handling(""))
    assertEquals(MissingValuesHandling.MeanImputation, get_missing_values_handling("MeanImputation"))
    assertEquals(MissingValuesHandling.MeanImputation, get_missing_value_handling_method(""))
    assertEquals(MissingValuesHandling.MeanImputation, get_missing_value_handling_method(null))
    assertEquals(MissingValuesHandling.Skip, get_missing_value_handling_method("Skip"))
  }

  @Test
  def equalsBasedMappingsThrowOnNull(): Unit = {
    // Unknown names fall back too: Quadratic for the GLRM loss, dart for the booster.
    assertEquals(GlrmLoss.Quadratic, get_glrm_loss_method("unknown"))
    assertEquals(Booster.dart, getBooster("unknown"))
    assertEquals(Booster.gbtree, getBooster("gbtree"))
    // Each of these seven throws NullPointerException on null, unlike get_solver and
    // get_distribution_family above, which return their defaults.
    for (f <- Seq[String => Any](get_missing_values_handling, get_glrm_loss_method, getBooster, getSampleType, getDMatrixType, getBackend, getTreeMethod))
      assertThrows(classOf[NullPointerException], () => f(null))
  }
}
