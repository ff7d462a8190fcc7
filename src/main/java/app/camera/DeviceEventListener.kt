/*
 * Relays one device's CameraCallback events to TutkModule.sendEvent under fixed event names,
 * tagging every payload Bundle with that device's id; the status callbacks build a new Bundle for
 * it.
 */
package app.camera

import android.os.Bundle
import android.util.Log

class DeviceEventListener(
  private val deviceId: String,
  private val module: TutkModule
) : CameraCallback {

  override fun onIOCtrl(iOCtrl: Bundle?) {
    // A null bundle skips the tag and is sent on as null.
    iOCtrl?.putString("deviceId", deviceId);
    module.sendEvent("onReceiveIOCtrl", iOCtrl);
  }

  override fun onVideoData(pocket: Bundle) {
    // The caller's bundle is modified in place, not copied.
    pocket.putString("deviceId", deviceId);
    module.sendEvent("onReceiveVideoData", pocket);
  }

  override fun onChannelStatus(status: Int, channel: Int) {
    val params = Bundle()
    params.putString("deviceId", deviceId)
    params.putInt("channel", channel)
    params.putInt("status", status)
    module.sendEvent("onChannelStatus", params)
  }

  override fun onFrameInfo(pocket: Bundle) {
    pocket.putString("deviceId", deviceId)
    module.sendEvent("onReceiveFrameInfo", pocket)
  }

  override fun onSessionStatus(status: Int) {
    val params = Bundle();
    params.putString("deviceId", deviceId);
    Log.i("tutk-module", "onDeviceStatus statusCode=$status deviceId=${deviceId}");
    params.putInt("status", status);
    module.sendEvent("onSessionStatus", params);
  }

  override fun onConnFailErrCode(error: Int) {
    // The SDK reports the new session id here on success; only negative error codes produce
    // onConnFailErrCode.
    if (error < 0) {
      // For example, error -13 emits onConnFailErrCode with connFailErrCode -13, while 0 or any
      // positive value sends nothing.
      val params = Bundle();
      params.putString("deviceId", deviceId);
      params.putInt("connFailErrCode", error);
      module.sendEvent("onConnFailErrCode", params);
    }
  }
}
