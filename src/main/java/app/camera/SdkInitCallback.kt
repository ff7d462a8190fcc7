/*
 * Settles one promise from the SDK's init outcome, using the shared state flag so only the first
 * onSuccess or onFailure settles it; any later call logs a warning and returns.
 */
package app.camera

import android.util.Log
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.Region
import com.tutk.IOTC.TUTKGlobalAPIs
import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Ref
import logging.InitCallback

class SdkInitCallback(
  private val promise: Promise,
  private val state: Ref.BooleanRef
) : InitCallback {

  override fun onSuccess() {
    synchronized(this) {
      if (state.element) {
        Log.w("LoadLibrary", "initSdk ====== success() called after promise was already settled")
        return
      }
      state.element = true
    }
    Log.d("LoadLibrary", "initSdk ====== 初始化成功")

    // These session settings are applied before resolving, so awaiting code finds them already
    // set: alive timeout 20, all regions, auto wake-up 1.
    IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20)
    TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_ALL)
    IOTCAPIs.IOTC_WakeUp_Setup_Auto_WakeUp(1)
    promise.resolve(null)
  }

  override fun onFailure(errorCode: Int) {
    synchronized(this) {
      if (state.element) {
        Log.w("LoadLibrary", "initSdk ====== failure() called after promise was already settled")
        return
      }
      state.element = true
    }
    promise.reject(errorCode.toString(), "IOTCamera 初始化失败", null)
  }

  override fun onCancel() {
    // 取消回调，可选处理
  }
}
