/*
 * Reads the headerless adult census CSV with Spark, casts the numeric columns to double and names
 * all fifteen columns. A random split of the rows is turned into H2O frames. A gradient boosting
 * model with bernoulli loss is trained on one split to predict income, while the other split
 * serves as validation. The held-out rows are scored, and the prediction column is appended to
 * them and converted back to a Spark DataFrame for display. The model summary, variable
 * importances, training metrics and validation MSE, RMSE, AUC and Gini are printed before the H2O
 * context stops.
 */
package fire.samplecode

import hex.genmodel.utils.DistributionFamily
import hex.tree.SharedTreeModel
import hex.tree.gbm.GBM
import hex.tree.gbm.GBMModel.GBMParameters
import org.apache.spark.h2o.H2OContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.DoubleType
import water.fvec.H2OFrame

object H2OGbmClassifier {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("Sparkling Water...").master("local[2]").getOrCreate()
    import spark.implicits._ //to implicitly convert scala/java to dataframe, rdd
    val sc = spark.sparkContext

    val h2oContext = H2OContext.getOrCreate()
    // conversions between Spark DataFrames and H2O frames
    import h2oContext.implicits._

    // Without a header option the reader names the columns _c0 to _c14 and reads every value as a
    // string, which is why the casts and renames below are needed.
    val input = spark.read.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").load("data/adult/adult.csv")

    //ETL phase
    val cleanedInput = input.select(
      $"_c0" cast (DoubleType) as("age"),
      $"_c1" as ("workclass"),
      $"_c2" cast (DoubleType) as("fnlwgt"),
      $"_c3" as ("education"),
      $"_c4" cast (DoubleType) as("education_num"),
      $"_c5" as ("marital_status"),
      $"_c6" as ("occupation"),
      $"_c7" as ("relationship"),
      $"_c8" as ("race"),
      $"_c9" as ("sex"),
      $"_c10" cast (DoubleType) as("capital_gain"),
      $"_c11" cast (DoubleType) as("capital_loss"),
      $"_c12" cast (DoubleType) as("hours_per_week"),
      $"_c13" as ("native_country"),
      $"_c14" as ("income")
    )

    //splitting phase
    val splits = cleanedInput.randomSplit(Array(0.1, 0.9))
    // The weights 0.1 and 0.9 are normalised, so roughly a tenth of the rows train the model and
    // nine tenths are held out; the declared type brings in the implicit conversion to an
    // H2OFrame.
    val train: H2OFrame = splits(0)
    val test = splits(1)

    val sqlContext = spark.sqlContext

    h2oContext.asSparkFrame(train).show(false)
    h2oContext.asSparkFrame(train).printSchema()

    val gbmParams = new GBMParameters()
    gbmParams._train = train
    // The held-out split, on which the test metrics below are computed.
    gbmParams._valid = test
    gbmParams._response_column = "income"
    gbmParams._ntrees = 10
    gbmParams._max_depth = 3
    gbmParams._distribution = DistributionFamily.bernoulli

    val gbm = new GBM(gbmParams)
    // get() blocks until the training job finishes.
    val model = gbm.trainModel().get()

    val predH2OFrame = model.score(test)('predict)
    val dataAndPredFrame = test.add(predH2OFrame)
    val out = h2oContext.asSparkFrame(dataAndPredFrame)
    val testMetrics = model._output._validation_metrics

    println(model._output._model_summary)
    println(model._output.asInstanceOf[SharedTreeModel.SharedTreeOutput]._variable_importances)

    println("========> ")
    println(model._output._training_metrics)
    println(testMetrics.mse())
    println(testMetrics.rmse())
    println(testMetrics.auc_obj()._auc)
    // Gini is 2 × AUC − 1, so an AUC of 0.9 prints 0.8.
    println(testMetrics.auc_obj()._gini)

    println(" ============== ")
    println(testMetrics) //confusion matrix etc.
    out.show(false)
    h2oContext.stop()

  }
}
