/*
 * Trains and tunes a logistic-regression classifier on the adult census CSV, then reports how well
 * it scores. The raw columns are renamed and some are cast to doubles, and the rows are split
 * 80/20 into training and test sets. A label index fitted on the training rows and a vector of
 * five numeric columns feed a TrainValidationSplit. That search tries 15 regParam and
 * elasticNetParam combinations and scores each by area under ROC. It then prints each
 * combination's score, the best model's metrics and its parameters.
 */
package fire.samplecode

import org.apache.spark.ml.classification.LogisticRegression
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.tuning.{ParamGridBuilder, TrainValidationSplit}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.DoubleType

object TrainValidatorExample {

  def main(args: Array[String]) {
    // local[2] runs Spark inside this process with two worker threads.
    val spark = SparkSession.builder.appName("Pipeline Water...").master("local[2]").getOrCreate()

    val sc = spark.sparkContext
    import spark.implicits._

   // No header option is set, so every column arrives as a string named _c0 to _c14, which is why
   // the select below renames and casts them.
   val input = spark.read.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").load("data/adult/adult.csv")

    // Only the five columns cast to DoubleType can go into the assembler; any value that cannot be
    // cast becomes null.
    val cleanedInput = input.select($"_c0".cast(DoubleType).as("age"),
      $"_c1".as("workclass"),
      $"_c2".cast(DoubleType).as("fnlwgt"),
      $"_c3".as("education"),
      $"_c4".as("education_num"),
      $"_c5".as("marital_status"),
      $"_c6".as("occupation"),
      $"_c7".as("relationship"),
      $"_c8".as("race"),
      $"_c9".as("sex"),
      $"_c10".cast(DoubleType).as("capital-gain"),
      $"_c11".cast(DoubleType).as("capital-loss"),
      $"_c12".cast(DoubleType).as("hours-per-week"),
      $"_c13".as("native_country"),
      $"_c14".as(">50K,<=50K"))

    cleanedInput.show(false)
    cleanedInput.printSchema()

    // The fixed seed makes reruns produce the same training and test rows.
    val Array(training, test) = cleanedInput.randomSplit(Array(0.8, 0.2), seed = 1234)

    training.show(false)

    // Prepare training data.
    val assembler = new VectorAssembler()
      .setInputCols(Array("age","fnlwgt","capital-gain","capital-loss","hours-per-week"))
      .setOutputCol("numFeatures")
    // The indexer is fitted on training rows only, so the test set is encoded with the same
    // string-to-index mapping.
    val labelIndexer = new org.apache.spark.ml.feature.StringIndexer().
      setInputCol(">50K,<=50K").
      setOutputCol("label").
      fit(training)

    val labelIndex = labelIndexer.transform(training)
    val trainData = assembler.transform(labelIndex)

    // Test rows go through the same fitted indexer and assembler, so their label and numFeatures
    // columns match the training data.
    val testData = assembler.transform(labelIndexer.transform(test))

    // Parameter search
    val eval = new BinaryClassificationEvaluator().setMetricName("areaUnderROC")

    val lrr = new LogisticRegression().setFeaturesCol("numFeatures").setLabelCol("label")
    // The grid holds 5 × 3 = 15 parameter maps, which is the length printed below.
    val lrParamGrid = new ParamGridBuilder()
      .addGrid(lrr.regParam, Array(0.01, 0.005, 0.001, 0.0005, 0.0001))
      .addGrid(lrr.elasticNetParam, Array(0.0,0.5,1.0))
      .build()

    val lrCV = new TrainValidationSplit()
      .setEstimator(lrr)
      .setEstimatorParamMaps(lrParamGrid)
      .setEvaluator(eval)

    // Fits one model per parameter map on part of trainData and scores it on the held-out rest,
    // then refits the best map on all of trainData.
    val lrCVModel = lrCV.fit(trainData)

    println("length: " + lrParamGrid.length)
    println("Estimator: " + lrCVModel.getEstimator)
    println("Evaluator: " + lrCVModel.getEvaluator)
    println("EstimatorParamMaps: " + lrCVModel.getEstimatorParamMaps.length )
    println("bestModel" + lrCVModel.bestModel )
    println("cross-validated areaUnderROC: " + lrCVModel.validationMetrics.max)
    println("test areaUnderROC: " + eval.evaluate(lrCVModel.transform(testData)))

    val paramMaps = lrCVModel.getEstimatorParamMaps
    val validationMetrics = lrCVModel.validationMetrics

    // validationMetrics follows the order of the parameter maps, so index i pairs each map with
    // its score.
    for (i <- 0 until paramMaps.length) {
      val paramMap = paramMaps(i)
      paramMap.toSeq.foreach{ x=>
        print(x.param.name +": " + x.value + " ")
      }
      println(validationMetrics(i))
    }

    val bestModel = lrCVModel.bestModel
    println("================+++======")
    val bestModelParams = bestModel.params

    for (l <-  0 until bestModelParams.length) {
      println(bestModelParams(l).name + " ")
    }
    println(" ======= ===== ")
    // The parent of the best model is the estimator that produced it, so this map shows the
    // winning regParam and elasticNetParam along with the defaults.
    val bestParamMap = bestModel.parent.extractParamMap()
    bestParamMap.toSeq.foreach{ x=>
      print(x.param.name +": " + x.value + " ")
    }

  }
}
