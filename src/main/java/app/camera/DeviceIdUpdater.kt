/*
 * Stores a changed device id on a CameraView and, if the view is attached with a non-negative
 * channel, attaches its video monitor to the camera CameraManager holds for that id.
 */
package app.camera

import android.util.Log

object DeviceIdUpdater : (CameraView, String) -> Unit {
  override fun invoke(view: CameraView, newId: String) {
    if (view.deviceId != newId) {
      view.deviceId = newId
      if (view.isAttachCamera && view.channel >= 0) {
        val monitor = CameraManager.instance.getCamera(newId)
        if (monitor != null) {
          Log.d("TK_attachCamera", "deviceId:${view.channel}")
          view.videoMonitor.TK_attachCamera(monitor, view.channel)
        } else {
          Log.e("TUTK-View", "not found monitor by the id:" + newId + ", channel:" + (view.channel >= 0))
        }
      }
    }
  }
}
