package app.camera

import android.util.Log
import expo.modules.kotlin.Promise

object CameraDisconnectHandler : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Only reached when the declared argument is the promise itself
    val deviceId = promise as String
    // Logs the device id before disconnecting, so each disconnect request appears in logs.
    Log.i("tutk-module", "disconnectionCamera  deviceId=$deviceId")
    CameraManager.instance.disconnect(deviceId)
  }
}
