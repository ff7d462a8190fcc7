/*
 * Turns each headset change into an onHeadsetChanged event whose Bundle carries the headset code
 * and its on state.
 */
package app.camera

import android.os.Bundle

class HeadsetListener(private val module: TutkModule) : HeadsetObserver {
  override fun onHeadsetChanged(headset: Int, isOn: Boolean) {
    val params: Bundle = Bundle();
    params.putInt("headset", headset);
    params.putBoolean("isOn", isOn);
    module.sendEvent("onHeadsetChanged", params);
  }
}
