/*
 * Declares AirLiquedeARIMA, an object without members or behavior.
 */
package fire.samplecode

object AirLiquedeARIMA {
}
