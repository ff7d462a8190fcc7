package app.camera

import expo.modules.kotlin.Promise

/**
 * Reads the session mode for one device id through CameraManager.
 */
object SessionModeSender : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Only reached when the declared argument is the promise itself
    val deviceId = promise as String
    val result = CameraManager.instance.getSessionMode(deviceId)
    mapOf("sessionMode" to result)
  }
}
