package fire.nodes.test

import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable.ArrayBuffer

/**
 * Collects every value the tasks add, for example the failed input of a row with its exception.
 * The driver reads them all through `value`.
 */
class ExceptionAccumulator[T] extends AccumulatorV2[T, Seq[T]] {
  private val collected = ArrayBuffer.empty[T]

  override def isZero: Boolean = synchronized(collected.isEmpty)

  override def copy(): ExceptionAccumulator[T] = {
    val acc = new ExceptionAccumulator[T]
    acc.collected ++= value
    acc
  }

  override def reset(): Unit = synchronized(collected.clear())

  override def add(v: T): Unit = synchronized(collected += v)

  override def merge(other: AccumulatorV2[T, Seq[T]]): Unit = {
    val values = other.value
    synchronized(collected ++= values)
  }

  override def value: Seq[T] = synchronized(collected.toList)
}
