/*
 * Declares an empty object UpsertMain, with no members or entry point.
 */
package fire.samplecode

object UpsertMain {
}
