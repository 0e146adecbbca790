// Stand-in for sparkling-water-core's H2OFrame, which is not served: see the README.
package water.fvec

import water.Key

/**
 * Stand-in for Sparkling Water's water.fvec.H2OFrame (sparkling-water-core is not served here): an
 * H2O Frame over the same key and vecs, whose columns can be picked by symbol.
 */
class H2OFrame(key: Key[Frame], names: Array[String], vecs: Array[Vec]) extends Frame(key, names, vecs) {

  def this(fr: Frame) = this(fr._key, fr.names, fr.vecs)

  /** The named columns, as a frame over the same vecs. */
  def apply(cols: Symbol*): H2OFrame = new H2OFrame(subframe(cols.map(_.name).toArray))
}
