package app.camera

import expo.modules.kotlin.Promise

/**
 * Starts a stream from the config, always passing true as the second argument.
 */
object MapPromiseHandler2 : (Array<Any?>, Promise) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Only reached when the declared argument is the promise itself
    val map = promise as Map<String, Any>
    CameraManager.instance.startStream(CameraArgs(map), true)
  }
}
