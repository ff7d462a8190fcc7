/*
 * Casts the first argument to a device id, has CameraManager disconnect it, then resolves the
 * promise with null.
 */
package app.camera

import android.util.Log
import expo.modules.kotlin.Promise

object CameraDisconnectHandler : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val deviceId = args[0] as String
    Log.i("tutk-module", "disconnectionCamera  deviceId=$deviceId")
    CameraManager.instance.disconnect(deviceId)
    promise.resolve(null)
  }
}
