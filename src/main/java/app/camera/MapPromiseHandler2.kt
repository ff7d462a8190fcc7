/*
 * Starts the stream described by the config map, always passing true, then resolves the promise
 * with null.
 */
package app.camera

import expo.modules.kotlin.Promise

object MapPromiseHandler2 : (Array<Any?>, Promise) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val map = args[0] as Map<String, Any>
    CameraManager.instance.startStream(CameraArgs(map), true)
    promise.resolve(null)
  }
}
