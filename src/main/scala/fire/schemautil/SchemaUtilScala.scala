/*
 * Checks whether a DataFrame has a top-level column whose name matches exactly, case included.
 */
package fire.schemautil

import org.apache.spark.sql._

object SchemaUtilScala {
  def hasColumn(df: DataFrame, col: String) = df.columns.contains(col)

}
