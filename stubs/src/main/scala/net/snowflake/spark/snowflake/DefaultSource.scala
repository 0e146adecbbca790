// Stand-in for the Snowflake Spark connector's data source (format "net.snowflake.spark.snowflake"):
// the Snowflake service is not rebuilt. Each `dbtable` is served from stubs/snowflake/<dbtable>.csv
// (header row, types inferred), read from the working directory; the connection options are ignored.
package net.snowflake.spark.snowflake

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, RelationProvider, TableScan}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, SQLContext}

class DefaultSource extends RelationProvider {
  override def createRelation(context: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val table = parameters.getOrElse("dbtable", throw new IllegalArgumentException("Option dbtable is required"))
    val df = context.read.option("header", "true").option("inferSchema", "true").csv(s"stubs/snowflake/$table.csv")
    new BaseRelation with TableScan {
      override def sqlContext: SQLContext = context
      override def schema: StructType = df.schema
      override def buildScan(): RDD[Row] = df.rdd
    }
  }
}
