/*
 * Splits a small local DataFrame into train and test rows by stratified sampling on column V1,
 * first with the RDD method sampleByKeyExact and then with the DataFrame method stat.sampleBy.
 * Both use one fraction map built from the distinct V1 values, and each test set is whatever rows
 * the sample did not keep.
 */
package fire.samplecode

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql._
import org.apache.spark.rdd.RDD

/**
  * 分层采样
  */
object StratifiedSampling {

  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder().appName(s"${this.getClass.getSimpleName}").master("local[2]").getOrCreate()
    import spark.implicits._

    val seq = Seq(
      (2147481832, 23355149, 1),
      (2147481832, 973010692, 1),
      (2147481832, 2134870842, 1),
      (2147481832, 541023347, 1),
      (2147481832, 1682206630, 1),
      (2147481832, 1138211459, 1),
      (2147481832, 852202566, 1),
      (2147481832, 201375938, 1),
      (2147481832, 486538879, 1),
      (2147481832, 919187908, 1)
      ,
      (214748183, 919187908, 1)
      ,
      (214748183, 91187908, 1)
    )
    val df = seq.toDF("V1", "v2", "label")
    // Each distinct V1 gets fraction 0.8, so this map has two keys. The key comes from get(0) as
    // Any so that it matches the keyBy key below.
    val rdd: RDD[(Any, Double)] = df.selectExpr("V1").distinct().withColumn("fraction", lit(0.8)).rdd.map(x => (x.get(0), x.getDouble(1)))
    val fractions: collection.Map[Any, Double] = rdd.collectAsMap()

    println("======" + df.count())
    fractions.foreach(x => {
      println(x._1)
      println(x._2)
    })
    val data = df.rdd.keyBy { x => x.get(0) }
    // Sampling is without replacement and exact per key, so 0.8 of key 2147481832's 10 rows keeps
    // 8 of them. Seed 12 makes the result repeatable.
    val sampleData = data.sampleByKeyExact(false, fractions, 12L).values

    val train = spark.createDataFrame(sampleData, df.schema)
    // except is a distinct set difference, so duplicate rows would collapse; the rows here are all
    // unique.
    val test = df.except(train)

    println("======" + df.count())
    df.show(100, false)

    println("========" + train.count())
    train.show(100, false)

    println("========" + test.count())
    test.show(100, false)

    // 分层采样：
    val fractionSample: DataFrame = df.stat.sampleBy("V1", fractions.toMap, 0L)
    // sampleBy keeps each row independently with its key's fraction, so per-key counts vary,
    // unlike sampleByKeyExact. It needs an immutable Map, hence toMap.
    val testFinal: Dataset[Row] = df.except(fractionSample)

    println("fractionSample ===" + fractionSample.count())
    testFinal.show(100, false)

    // Reads the adult CSV through the CSV source named by its full class name.
    spark.read.format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat").load("data/adult/adult.csv")
  }

}
