/*
 * Reads the adult CSV and uses mapPartitions to append two integer columns, z = -1 and v = 1, to
 * every row. It then rebuilds a DataFrame with the extended schema and shows 10 rows before and
 * after.
 */
package fire.samplecode

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{IntegerType, StructField, StructType}

object MapPartitionExample {
  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder()
      .appName("Spark MapPartitionExample")
      .master("local[2]")
      .getOrCreate()

    val input = spark.read.csv("data/adult/adult.csv")

    val newSchema = new StructType(input.schema.fields ++ Array(
      StructField("z", IntegerType, false),
      StructField("v", IntegerType, false)))
    input.show(10)

    def transformRow(row: Row): Row = {
      // The appended values must follow the order of newSchema's two extra fields.
      Row.fromSeq(row.toSeq ++ Array[Any](-1, 1))
    }

    def transformRows(iter: Iterator[Row]): Iterator[Row] = iter.map(row => transformRow(row))

    spark.createDataFrame(input.rdd.mapPartitions(transformRows), newSchema).show(10)
  }
}
