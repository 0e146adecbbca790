package fire.samplecode

import hex.tree.gbm.GBM
import hex.tree.gbm.GBMModel.GBMParameters
import org.apache.spark.h2o.H2OContext
import org.apache.spark.sql.types.{IntegerType, DoubleType}
import org.apache.spark.sql.SparkSession
import water.Key

/**
 * Trains a GBM with default tree settings to predict count on the bike-sharing CSV, then prints
 * its metrics and the test rows with predictions.
 */
object H2OGbmRegression {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("Sparkling Water...").master("local[2]").getOrCreate()
    import spark.implicits._  //to implicity convert scala/java to dataframe, rdd
    val sc = spark.sparkContext

    val h2oContext = H2OContext.getOrCreate()
    // conversions between Spark DataFrames and H2O frames
    import h2oContext.implicits._

    //1. load dataset
    val input = spark.read.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
      .option("Header","False")
      .load("data/Bike_Sharing_Demand/train.csv")

    // select column, change the column type and rename the column name to the real meaningful name.
    val cleanedInput = input.select(
      $"_c0"  as ("datetime"),
      $"_c1" cast (IntegerType) as("season"),
      $"_c2" cast (IntegerType) as("holiday"),
      $"_c3" cast (IntegerType) as("workingday"),
      $"_c4" cast (IntegerType) as("weather"),
      $"_c5" cast (DoubleType) as("temp"),
      $"_c6" cast (DoubleType) as("atemp"),
      $"_c7" cast (IntegerType) as("humidity"),
      $"_c8" cast (DoubleType) as("windspeed"),
      $"_c9" cast (IntegerType) as("casual"),
      $"_c10" cast (IntegerType) as("registeredcount"),
      $"_c11" cast (IntegerType) as("count")
    ).drop("datetime")
    // if you are using $, make sure you import spark.implicits._
    // "drop" means discard some unused columns

    cleanedInput.show(false)
    cleanedInput.printSchema()

    //splitting
    val splits = cleanedInput.randomSplit(Array(0.9, 0.1))
    val train = splits(0)
    val test = splits(1)

    //2. build a gbm model
    val gbmParams = new GBMParameters()
    gbmParams._train = train
    // The held-out split, on which the test metrics below are computed.
    gbmParams._valid = test
    // The Symbol is turned into the column name through an implicit conversion in scope.
    gbmParams._response_column = 'count
    // count is casual plus registeredcount, so those two are not predictors.
    gbmParams._ignored_columns = Array("casual", "registeredcount")

    // The model is registered in H2O under this fixed key, the same on every run.
    val gbm = new GBM(gbmParams, Key.make("gbmRegModel.hex"))
    val gbmRegModel = gbm.trainModel().get()

    //3. making prediction
    val table = gbmRegModel._output._model_summary

    println("========> ")
    println(gbmRegModel._output._training_metrics)

    val predH2OFrame = gbmRegModel.score(test)('predict)
    val sqlContext = spark.sqlContext

    val dataAndPredFrame = test.add(predH2OFrame)
    val out = h2oContext.asSparkFrame(dataAndPredFrame)
    val testMetrics = gbmRegModel._output._validation_metrics
    println("========")

    println(testMetrics.mse())
    println(testMetrics.rmse())
    println(testMetrics.cm()) //confusion matrix etc.

    out.show(false)
    h2oContext.stop()
  }
}
