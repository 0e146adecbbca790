/*
 * Reads a comma-delimited CSV on a local two-thread Spark session, with dates given as
 * year/month/day, and prints its schema and first rows.
 */
package fire.samplecode

import org.apache.spark.sql.SparkSession

object DateFormatExample {

  def main(args: Array[String]): Unit = {

    val spark =
      SparkSession
        .builder()
        .appName("Spark LogisticRegression Example")
        .master("local[2]")
        .getOrCreate()
   val input =
      spark
        .read
        .option("delimiter",",")
        .option("dateFormat","yyyy/MM/dd")
        .csv("data/test_data.csv")
    input.printSchema()
    input.show()
  }

}
