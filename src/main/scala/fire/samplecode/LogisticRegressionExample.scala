/*
 * Trains Spark ML logistic regression on the adult CSV and computes an ROC curve by hand. The
 * income strings are indexed into a numeric label, and six numeric columns are assembled into a
 * feature vector. The rows are then split about 10% train and 90% test. The positive-class
 * probabilities for the test rows are collected to the driver. The local roc function turns them
 * into true and false positive rates at 11 thresholds, and both arrays are printed in threshold
 * order.
 */
package fire.samplecode

import org.apache.spark.ml.classification.LogisticRegression
import org.apache.spark.ml.feature.{StringIndexer, VectorAssembler}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.DoubleType

import scala.util.Try

/**
  * 逻辑回归算法
  */
object LogisticRegressionExample {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .appName("Spark LogisticRegression Example")
      .master("local[2]")
      .getOrCreate()

    // With no header option, the columns are named _c0 to _c14 and read as strings.
    val input = spark.read.csv("data/adult/adult.csv")
    import spark.implicits._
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
    )

    val stringIndex = new StringIndexer()
    stringIndex.setInputCol("income")
    stringIndex.setOutputCol("label")
    // By default, StringIndexer gives 0.0 to the most frequent income value, 1.0 to the next, and
    // so on.
    val indexed = stringIndex.fit(cleanedInput).transform(cleanedInput)
    val assembler = new VectorAssembler()
      .setInputCols(Array("age", "fnlwgt", "education_num", "capital_gain", "capital_loss", "hours_per_week"))
      .setOutputCol("features")
    val output = assembler.transform(indexed)
    // Only about 10% of the rows train the model, and the remaining 90% are scored.
    val splits = output.randomSplit(Array(0.1, 0.9))
    val train = splits(0)
    val test = splits(1)

    val lr = new LogisticRegression()
      .setMaxIter(3)
      .setRegParam(0.3)
      .setElasticNetParam(0.8)
      .setFeaturesCol("features")
      .setLabelCol("label")

    val lrModel = lr.fit(train)

    val opt = lrModel.transform(test)

    // For each threshold, a row is predicted positive when its probability is >= the threshold. At
    // 0, every row is positive, giving tpr 1 and fpr 1 when both classes exist. Labels other than
    // 0.0 and 1.0 are not counted.
    def roc(a: Array[(Double, Double)]) = {
      val thresholds = Array(0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0)
      val truth = a.map(_._2)
      val tpr = new Array[Double](thresholds.length)
      val fpr = new Array[Double](thresholds.length)
      for (i <- 0 until thresholds.length) {
        var tp = 0.0 //将判断正确的正样本
        var p = 0.0 //实际为正样本
        var tn = 0.0 //将判断正确的负样本
        var n = 0.0 //实际为负样本
        val prediction = a.map(_._1).map(x => if (x >= thresholds(i)) 1.0 else 0.0)
        for (j <- 0 until prediction.length) {
          if (truth(j) == 1.0) {
            p += 1.0 //实际为正样本
            if (prediction(j) == truth(j)) {
              tp += 1.0 //将判断正确的正样本
            }
          }
          else if (truth(j) == 0.0) {
            n += 1.0 //实际为负样本
            if (prediction(j) == truth(j)) {
              tn += 1.0 //将判断正确的负样本
            }
          }
        }
        tpr(i) = Try(tp / p).getOrElse(0.0) //正样本中判断正确的比例
        // Since 1 - tn/n equals false positives over negatives, n=4 and tn=3 give 0.25.
        fpr(i) = Try(1.0 - tn / n).getOrElse(0.0) //负样本中判断错误的比例
      }
      (tpr, fpr)
    }

    // Index 1 of the probability vector is the probability of label 1.0.
    val inPut = opt.select($"probability", $"label").rdd.map(r => (r.getAs[DenseVector](0)(1), r.getDouble(1)))
    // collect pulls every test row to the driver, so roc runs locally.
    val arrayOfProbabilityAndLabel = inPut.collect()

    val results = roc(arrayOfProbabilityAndLabel)

    println("TPR----------")
    results._1.foreach(tpr => println(tpr))
    println("FPR----------")
    results._2.foreach(fpr => println(fpr))
  }

}
