package app.camera

import expo.modules.kotlin.Promise

/**
 * Does nothing beyond the cast and resolving the promise. No call is made with the value.
 */
object BooleanPromiseHandler : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val value = args[0] as Boolean
    // no-op
    promise.resolve(null)
  }
}
