/*
 * Holds one integer score, readable from Java as a plain field.
 */
package app.view

class ScoredEntry(@JvmField val score: Int)
