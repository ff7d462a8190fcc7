/*
 * Resolves the held promise with the Boolean result CameraManager reports.
 */
package app.camera

import expo.modules.kotlin.Promise

class ResultBoolCallback(private val promise: Promise) : CameraManager.BooleanCallback {
  override fun onResult(result: Boolean) {
    promise.resolve(result)
  }
}
