package fire.nodes.h2o

object H2OHelper {

  /** True for null and for a string of blanks. */
  def isEmpty(s: String): Boolean = s == null || s.trim.isEmpty
}
