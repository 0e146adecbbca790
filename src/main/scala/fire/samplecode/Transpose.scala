package fire.samplecode

import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{Row, SQLContext}

object Transpose {

  def main(args: Array[String]): Unit = {

    val sparkConf = new SparkConf().setAppName("transpose").setMaster("local[2]")
    val sc = new SparkContext(sparkConf)
    val sqlContext = new SQLContext(sc)

    val path = "data/transpose_data.csv"

    // With a header row, the first line supplies column names, and all values stay strings, which
    // getString relies on.
    val df = sqlContext.read.format("com.databricks.spark.csv").
      option("header", "true").load(path)

// Here, it is assumed that all column have same type.
    // if all columns does not have same data type
    // then typecast it to that specific datatype
    //  e.g  .map{row => Seq(row.getString(0), row.getInt(1))}

    val rddRecords = df.rdd.map{row => Seq(row.getString(0), row.getString(1),
      row.getString(2), row.getString(3),
      row.getString(4), row.getString(5),
      row.getString(6))}

    // find number of rows in dataframe
    val nrows = rddRecords.count().toInt
    println("Number of rows :" + nrows)

    // to transpose we first assign an index to each element
    // which can be done by converting rdd to RDD[(Long, Seq[String])]
    // to do so we first use zipWithIndex which converts to RDD[(Seq[String], Long))]
    // then just reverse the tuple

    val byColumnAndRow = rddRecords.zipWithIndex.flatMap {
      // Exactly seven fields are taken per row, so a row with fewer fields throws.
      case (row, rowIndex) => row.zipWithIndex.map {
        // Keys each value by column, for example row 0 [a, b] gives (0, (0, a)) and (1, (0, b)).
        case (number, columnIndex) => columnIndex -> (rowIndex, number)
      }
    }

    // Now we can easily group by column and return the values to a sequence
    // while sorting by the initial row index which was added in previous step

    val byColumn = byColumnAndRow.groupByKey.sortByKey().values

    // Now all that is left to do is to extract the values from the sequence

    val transposed = byColumn.map {
      // groupByKey gives no order within a group, so sorting by the row index restores input
      // order.
      indexedRow => indexedRow.toSeq.sortBy(_._1).map(_._2)
    }

    // Input DataFrame
    df.show()

    // use below code if you want to see output in same format as input
    transposed.collect().foreach(x=> {x.foreach(v=> print(v + " ")); println})

    // if you want output as DataFrame then
    // first create a rowRDD which has type RDD[Row]. See below.

    val transposedRow = transposed.map { seq => Row.fromSeq(seq) }

    // Then create dynamic schema based on nrows
    var arr = Array[StructField]()
    // Each column group holds one value per input row, so nrows fields match every transposed row.
    for (i <- 1 to nrows){
      arr = arr :+ StructField("row_"+i, StringType, true)
    }
    val schema = new StructType(arr)

    // Then create dataFrame which represents transpose of input data
    val outDF = sqlContext.createDataFrame(transposedRow, schema)
    outDF.show()
    outDF.printSchema()

  }
}
