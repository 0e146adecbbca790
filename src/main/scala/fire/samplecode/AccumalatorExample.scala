/*
 * Reads comma-separated lines into an (id, players, team) DataFrame and splits players on "-" into
 * three new string columns. Each row runs inside Try: a failing row is logged to a registered
 * accumulator and dropped, and every other row is kept. The accumulator is read on the driver only
 * after count() has run the job.
 */
package fire.samplecode

import fire.nodes.test.ExceptionAccumulator
import org.apache.spark.sql.types.{DataTypes, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SQLContext, SparkSession}

import scala.util.{Failure, Try}

object AccumalatorExample {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder
      .appName("Spark MapPartitionExample")
      .master("local[2]")
      .getOrCreate()
    val sc = spark.sparkContext
    val sqlContext = new SQLContext(sc)
    //creating dataframe
    val rawData = sc.textFile("data/sample.tsv")
    val in = rawData.map(x => x.split(",")).map(r => Row(r(0).toInt, r(1), r(2)))
    val schema1 = StructType(Array(StructField("id", IntegerType, true), StructField("players", StringType, true), StructField("team", StringType, true)))
    val dataFrame = sqlContext.createDataFrame(in, schema1)
    val outputCols = "player1,player2,player3"
    val inputCol = "players"
    val sep = "-"

    val outputColsArr = outputCols.trim.split(",")

    var schema = dataFrame.schema
    for (j <- 0 until outputColsArr.length) {
      schema = schema.add(DataTypes.createStructField(outputColsArr(j), DataTypes.StringType, true))
    }

    val columnsName = dataFrame.columns
    var position = 0
    // Case-insensitive, trimmed match; the last match wins, and position stays 0 when no column
    // matches.
    for (i <- 0 until columnsName.length) {
      if (inputCol.trim.toLowerCase == columnsName(i).trim.toLowerCase) {
        position = i
      }
    }
    // Copying to a val lets the closure capture a plain Int instead of the mutable var.
    val a = position

    val accumulable = new ExceptionAccumulator[(String, Throwable)]()

    // Registering before the action is what makes task-side adds get merged back into the driver's
    // value.
    sc.register(accumulable)

    val transformed = dataFrame.rdd.flatMap { row =>
      // put the main logic
      val fe = Try(customFunction(row, sep, outputColsArr, a))
      // Catch any exception happens while doing main logic and update the accumulator
      val trail = fe match {
        case Failure(t) =>
          // add exception to accumulator
          accumulable.add((row.getString(a), t))
          println("input -> " + row.getString(a) + " exception-> " + t)
          fe
        case _ => fe
      }
      // pass only successful records
      trail.toOption
    }

    val resultDF = sqlContext.createDataFrame(transformed, schema)
    // Runs the transformation; before this action, the accumulator is still empty.
    val count = resultDF.count()
    println("Accumulator size " + accumulable.value.size)
    accumulable.value.foreach { entry: (String, Throwable) =>
      println("exception on input= " + entry._1 + " exception = " + entry._2)
    }
  }

  // passing each row in this function
  private def customFunction(row: Row, sep: String, outputColsArr: Array[String], a: Int) = {

    // For players "a-b-c", the row becomes (id, players, team, a, b, c); with fewer than three
    // parts, split(m) throws and the Try in main catches it.
    val numInputcol: Int = row.toSeq.toList.size
    val split = row.getString(a).trim.split(sep)
    val values: Array[Any] = new Array[Any](numInputcol + outputColsArr.length)
    val va1 = row.toSeq
    val secHalf = Array.ofDim[String](outputColsArr.length)
    for (m <- 0 until outputColsArr.length) {
      secHalf(m) = split(m)
    }
    val fin = va1 ++ secHalf
    Row.fromSeq(fin);
  }

}
