/*
 * Starts a local two-thread Spark session with its warehouse directory under the working
 * directory. It then loads the adults table through the Snowflake Spark connector and prints every
 * row without truncating columns.
 */
package fire.samplecode

import org.apache.spark.sql.SparkSession

import java.io.File

object AzureSnowFlake {

  def main(args: Array[String]): Unit = {

    val warehouseLocation = new File("spark-warehouse").getAbsolutePath

    val spark = SparkSession
      .builder
      .appName("Spark Azure Example")
      .config("spark.sql.warehouse.dir", warehouseLocation)
      .master("local[2]")
      .getOrCreate()

    // Connection settings are passed to the connector as string options, and dbtable names the
    // table to read.
    val options = Map(
    "sfUrl" -> "https://your-account.snowflake.example",
    "sfUser" -> "example_user",
    "sfPassword" -> "****",
    "sfDatabase" -> "example_db",
    "sfSchema" -> "example_sc",
    "sfAccount" -> "YOUR_ACCOUNT",
    "sfWarehouse" -> "COMPUTE_WH"
    )

    val df = spark.read
      .format("net.snowflake.spark.snowflake")
      .options(options)
      .option("dbtable", "adults")
      .load()

    //Now we can display its contents
    df.show(false)
  }
}
