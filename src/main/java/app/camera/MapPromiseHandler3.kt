/*
 * Stops the stream described by the config map, then resolves the promise with null once
 * stopStream returns.
 */
package app.camera

import expo.modules.kotlin.Promise

object MapPromiseHandler3 : (Array<Any?>, Promise) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val map = args[0] as Map<String, Any>
    CameraManager.instance.stopStream(CameraArgs(map))
    promise.resolve(null)
  }
}
