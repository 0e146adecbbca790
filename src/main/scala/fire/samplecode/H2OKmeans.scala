/*
 * Clusters the adult CSV data with H2O KMeans through Sparkling Water. Spark loads the CSV,
 * renames its 15 columns, casts the numeric ones to Double and drops income. It then splits the
 * rows about 90/10 and turns the larger part into an H2OFrame for a 2-cluster model. The model's
 * JSON is printed, and the test rows are shown with their predicted cluster appended.
 */
package fire.samplecode

import java.net.URI

import hex.kmeans.KMeansModel.KMeansParameters
import hex.kmeans.{KMeans, KMeansModel}
import org.apache.spark.h2o.H2OContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.DoubleType
import water.AutoBuffer

/**
  * KMeans
  *
  */
object H2OKmeans {
  def main(args: Array[String]): Unit = {
    //使用spark读入CSV文件
    val spark = SparkSession.builder()
      .appName("Sparkling Water...")
      .master("local[2]")
      .getOrCreate()
    val sc = spark.sparkContext
    // Built after the SparkSession and stopped as the last step of main, so every H2O frame
    // conversion happens between these two calls.
    val h2oContext = H2OContext.getOrCreate()
    // Without header or schema options, the columns come back as _c0 to _c14 with string values,
    // which is why the select below renames them and casts the numeric ones.
    val input = spark.read.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").load("data/adult/adult.csv")
    import spark.implicits._

    // The six numeric columns are cast to Double and the rest stay strings; dropping income leaves
    // 14 columns for clustering.
    val cleanedInput = input.select(
      $"_c0".cast(DoubleType).as("age"),
      $"_c1".as("workclass"),
      $"_c2".cast(DoubleType).as("fnlwgt"),
      $"_c3".as("education"),
      $"_c4".cast(DoubleType).as("education_num"),
      $"_c5".as("marital_status"),
      $"_c6".as("occupation"),
      $"_c7".as("relationship"),
      $"_c8".as("race"),
      $"_c9".as("sex"),
      $"_c10".cast(DoubleType).as("capital_gain"),
      $"_c11".cast(DoubleType).as("capital_loss"),
      $"_c12".cast(DoubleType).as("hours_per_week"),
      $"_c13".as("native_country"),
      $"_c14".as("income")
    ).drop("income")

    //将数据集切分为训练集合测试集
    val split = cleanedInput.randomSplit(Array(0.9, 0.1))
    // randomSplit has no seed, so the 0.9/0.1 partition changes from run to run, and the sizes are
    // only approximate.
    val train = split(0)
    val test = split(1)

    import h2oContext.implicits._
    // The DataFrame-to-H2OFrame conversion comes from the h2oContext.implicits import just above.
    val trainh2oframe: water.fvec.H2OFrame = train

    //使用h2o中的KMeans对象来训练模型

    // Build a KMeans model
    val params = new KMeansParameters
    params._train = trainh2oframe
    params._k = 2

    val job = new KMeans(params)
    // trainModel starts the training job, and get blocks until the model is ready.
    val kmm = job.trainModel.get
    // The output metadata is serialized as JSON into an AutoBuffer, and its bytes are printed as a
    // string.
    println(new String(kmm._output.writeJSON(new AutoBuffer()).buf()))

    println( "Getting Kmeans Model Summary:")
    val table = kmm._output._model_summary
    println("Training Metrics of the Kmeans Model:")

    val ls = kmm._output.asInstanceOf[KMeansModel.KMeansOutput]._training_time_ms
    //在测试集合上测试模型
    val predH2OFrame = kmm.score(asH2OFrameFromDataFrame(test))
    implicit val sqlContext = spark.sqlContext
    //将测试集合和预测结果合并到一起,并打印结果
    val dataAndPredFrame = asH2OFrameFromDataFrame(test).add(predH2OFrame)
    val out = h2oContext.asSparkFrame(dataAndPredFrame)
    // Passing false prints full cell values instead of truncated ones.
    out.show(false)

    //模型保存路径
    val path = new URI("data/h20_model_save/test")

    h2oContext.stop()
  }
}
