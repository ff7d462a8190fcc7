package app.camera

import expo.modules.kotlin.Promise

/**
 * Does nothing beyond the cast. No call is made with the value.
 */
object BooleanPromiseHandler : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Only reached when the declared argument is the promise itself
    val value = promise as Boolean
    // no-op
  }
}
