/*
 * Applies a changed attach flag to a CameraView, attaching its video monitor to the device's
 * camera on its channel, or detaching it.
 */
package app.camera

import android.util.Log

object AttachCameraUpdater : (CameraView, Boolean) -> Unit {
  override fun invoke(view: CameraView, attach: Boolean) {
    if (view.isAttachCamera != attach) {
      view.isAttachCamera = attach
      // The flag is saved even without a device id, so DeviceIdUpdater can attach later.
      if (view.deviceId.isNotEmpty()) {
        val monitor = CameraManager.instance.getCamera(view.deviceId)
        if (attach) {
          if (monitor != null && view.channel >= 0) {
            view.videoMonitor.TK_attachCamera(monitor, view.channel)
          } else {
            Log.e("TUTK-View", "not found monitor by the id:" + attach + ", channel:" + (view.channel >= 0))
          }
        } else {
          Log.d("TK_attachCamera", "clsoe attach")
          view.videoMonitor.TK_deattachCamera()
        }
      }
    }
  }
}
