/*
 * Stops sound to the phone for the CameraArgs built from the config map, then resolves the promise
 * with null.
 */
package app.camera

import expo.modules.kotlin.Promise

object MapPromiseHandler : (Array<Any?>, Promise) -> Unit {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val config = args[0] as Map<String, Any>
    CameraManager.instance.stopSoundToPhone(CameraArgs(config))
    promise.resolve(null)
  }
}
