// Stand-in for sparkling-water-core's H2OContext, which is not served: see the README.
package org.apache.spark.h2o

import java.sql.Timestamp

import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import water.fvec.{Frame, H2OFrame, Vec}
import water.parser.BufferedString
import water.{DKV, H2O, H2OStarter, Key}

import scala.collection.JavaConverters._

/**
 * Stand-in for Sparkling Water's org.apache.spark.h2o.H2OContext (sparkling-water-core is not
 * served here): starts one H2O node inside this JVM and converts Spark DataFrames to H2O frames
 * (numbers stay numbers, dates and timestamps become times, the rest categoricals) and back.
 */
class H2OContext private () {

  // Every frame converted here shares one vector group, so two conversions of the same rows line
  // up and their columns can be added to one frame.
  private val group = new Vec.VectorGroup()

  object implicits {
    implicit def asH2OFrameFromDataFrame(df: DataFrame): H2OFrame = asH2OFrame(df)
    implicit def frameToH2OFrame(fr: Frame): H2OFrame = new H2OFrame(fr)
    implicit def frameToKey(fr: Frame): Key[Frame] = fr._key
    implicit def dataFrameToKey(df: DataFrame): Key[Frame] = asH2OFrame(df)._key
    implicit def symbolToString(s: Symbol): String = s.name
  }

  def asH2OFrame(df: DataFrame): H2OFrame = {
    val rows = df.collect()
    def column[T: scala.reflect.ClassTag](i: Int, na: T)(f: Any => T) = rows.map(r => if (r.isNullAt(i)) na else f(r.get(i)))
    val vecs = df.schema.fields.zipWithIndex.map { case (field, i) =>
      field.dataType match {
        case _: NumericType => Vec.makeVec(column(i, Double.NaN)(_.asInstanceOf[Number].doubleValue), group.addVec())
        case TimestampType | DateType => Vec.makeTimeVec(column(i, Double.NaN)(_.asInstanceOf[java.util.Date].getTime.toDouble), group.addVec())
        case _ =>
          val values = column[String](i, null)(_.toString)
          val domain = values.filter(_ != null).distinct.sorted
          val levels = values.map(v => if (v == null) Double.NaN else java.util.Arrays.binarySearch(domain.asInstanceOf[Array[AnyRef]], v).toDouble)
          Vec.makeVec(levels, domain, group.addVec())
      }
    }
    val fr = new Frame(Key.make[Frame](), df.columns, vecs)
    DKV.put(fr)
    new H2OFrame(fr)
  }

  def asSparkFrame(fr: Frame): DataFrame = {
    val vecs = fr.vecs()
    val types = vecs.map(v =>
      if (v.isCategorical || v.isString) StringType
      else if (v.isTime) TimestampType
      else if (v.isInt && v.min >= Int.MinValue && v.max <= Int.MaxValue) IntegerType
      else if (v.isInt) LongType
      else DoubleType)
    val rows = (0L until fr.numRows()).map(r => Row.fromSeq(vecs.zip(types).map { case (v, t) =>
      if (v.isNA(r)) null
      else t match {
        case StringType => if (v.isCategorical) v.domain()(v.at8(r).toInt) else v.atStr(new BufferedString(), r).toString
        case TimestampType => new Timestamp(v.at8(r))
        case IntegerType => v.at8(r).toInt
        case LongType => v.at8(r)
        case _ => v.at(r)
      }
    }))
    val schema = StructType(fr.names().zip(types).map { case (n, t) => StructField(n, t) })
    SparkSession.active.createDataFrame(rows.asJava, schema)
  }

  /** Shuts the H2O cloud down and closes this node; H2O cannot be started again in this JVM. */
  def stop(): Unit = {
    H2O.orderlyShutdown()
    H2O.closeAll()
  }
}

object H2OContext {
  private var context: H2OContext = _

  /** The context of this JVM; the first call starts its H2O node, without the web server. */
  def getOrCreate(): H2OContext = synchronized {
    if (context == null) {
      // H2OStarter also registers the algorithms (without them no model has a MOJO)
      H2OStarter.start(Array("-name", "fire-" + ProcessHandle.current.pid, "-disable_web", "-disable_net"), true)
      H2O.waitForCloudSize(1, 60000)
      context = new H2OContext()
    }
    context
  }
}
