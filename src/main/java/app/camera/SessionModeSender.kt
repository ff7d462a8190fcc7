/*
 * Resolves the promise with a one-entry map whose sessionMode holds CameraManager's value for the
 * given device id.
 */
package app.camera

import expo.modules.kotlin.Promise

object SessionModeSender : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val deviceId = args[0] as String
    val result = CameraManager.instance.getSessionMode(deviceId)
    promise.resolve(mapOf("sessionMode" to result))
  }
}
