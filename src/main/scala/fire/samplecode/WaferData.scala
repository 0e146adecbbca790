package fire.samplecode

import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, RowFactory}

import scala.collection.mutable.ListBuffer

object WaferData {
  def main(args: Array[String]): Unit = {
    import org.apache.spark.sql.SparkSession
    val spark = SparkSession.builder()
      .appName("Spark Whole Text File Reader Example")
      .master("local[1]")
      .getOrCreate()
    val in = spark.sparkContext.wholeTextFiles("data/wafer_data/*")
    // Each pair is (file path, whole file contents); only the contents are used below.
    val rddRow = in.map(x => RowFactory.create(x._1, x._2))

    val schema = new StructType(Array[StructField](
      StructField("key", StringType, true),
      StructField("value", StringType, true)))
    val inptDF = spark.createDataFrame(rddRow, schema)

    // The first line holds "label: name"; data rows start at the fourth line
    val finalRow = inptDF.rdd.map(x => x.getString(1))
      .flatMap(x => {
        val values = x.split("\n")
        var res = new ListBuffer[String]
        // Keeps the text between the first and second colon; a first line without a colon throws.
        val nameValue = values(0).split(':')(1).trim()
        for (i <- 3 until values.length) {
          if (values(i).length > 0) {
            res += nameValue + "," + values(i)
          }
        }
        res
      }).map(x => {
      // Rows must hold exactly six values for the schema, so data lines need five fields; the
      // limit -1 keeps trailing empty ones.
      val values = x.split(",", -1)
      RowFactory.create(values: _*)
    })

    val finalschema = new StructType(Array[StructField](
      StructField("Name", StringType, true),
      StructField("A1", StringType, true),
      StructField("A2", StringType, true),
      StructField("A3", StringType, true),
      StructField("A4", StringType, true),
      StructField("A5", StringType, true)))
    val finalDF = spark.createDataFrame(finalRow, finalschema)
    finalDF.show(false)

  }
}
