/*
 * Declares an empty singleton object with no members or behavior.
 */
package fire.samplecode

object WindowFunstions {

}
