/*
 * Downloads a JSON document over HTTP and turns it into a Spark DataFrame, which main then prints
 * untruncated.
 */
package fire.samplecode

import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.io.Source

object URLJsonReader {

  def main(args: Array[String]) {

    val spark = SparkSession.builder.appName("Spark LogisticRegression Example").master("local[2]").getOrCreate()
    val url = "http://vimeo.com/api/v2/video/38356.json"
    getDataFrameFromUrl(spark, url).show(false)

  }

  /**
   * spark.read.json treats each RDD element as one record, so the whole response becomes a single
   * record.
   */
  def getDataFrameFromUrl(spark: SparkSession, url: String): DataFrame = {
    // fetch the JSON text, then build the dataframe from a single-element RDD
    import scala.io.Codec
    // Decodes the response with the platform's default charset.
    val source = Source.fromURL(url)(Codec.fallbackSystemCodec)
    val result = try source.mkString finally source.close()
    val jsonResponseOneLine = result.toString.stripLineEnd
    val jsonRdd = spark.sparkContext.parallelize(jsonResponseOneLine :: Nil)
    val jsonDf = spark.read.json(jsonRdd)
    jsonDf
  }
}
