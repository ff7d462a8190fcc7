/*
 * Stores a changed channel on a CameraView and, when a device id is set, the view is attached and
 * the channel is non-negative, reattaches its video monitor to that camera on the new channel.
 */
package app.camera

import android.util.Log

object ChannelUpdater : (CameraView, Int) -> Unit {
  override fun invoke(view: CameraView, value: Int) {
    if (view.channel != value) {
      view.channel = value
      if (view.deviceId.isNotEmpty()) {
        if (view.isAttachCamera && view.channel >= 0) {
          val monitor = CameraManager.instance.getCamera(view.deviceId)
          if (monitor != null) {
            Log.d("TK_attachCamera", "channel:" + view.channel)
            view.videoMonitor.TK_attachCamera(monitor, view.channel)
          } else {
            Log.e("TUTK-View", "not found monitor by the id:" + value + ", channel:" + (view.channel >= 0))
          }
        }
      }
    }
  }
}
