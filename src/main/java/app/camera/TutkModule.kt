/*
 * Exposes a TUTK IOTC camera SDK to JavaScript as an Expo module, covering SDK setup, device
 * connection, playback, command sending, audio, recording, Bluetooth headset handling and a native
 * camera view. Cameras are kept in the CameraManager singleton and keyed by a deviceId string.
 * initTutkCamera must run first to register a Camera for an ID. Most other functions look that
 * camera up and do nothing, or resolve with null, when none is registered. SDK callbacks come in
 * through the listener set in initTutkCamera and are forwarded as the declared events, with byte
 * payloads reduced to their lengths. Many functions read deviceId from an options map and cast it
 * to String, so a missing or non-string value throws and rejects the call.
 */
package app.camera

import android.content.Context
import android.util.Base64
import android.util.Log

import com.tutk.IOTC.Camera

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.jvm.internal.Ref

class TutkModule : Module() {

  /**
   * requireNotNull throws IllegalArgumentException when the module has no React context, so
   * contextOf fails the calling function instead of handing null to the SDK or the receiver.
   */
  private fun contextOf(): Context = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    // JavaScript must request the module by exactly this name.
    Name("ExpoTutk")

    // 事件
    Events(
      "onChannelStatus",
      "onConnFailErrCode",
      "onReceiveIOCtrl",
      "onReceiveFrameInfo",
      "onReceiveVideoData",
      "onAVStreamLoaded",
      "onSessionStatus",
      "onHeadsetChanged"
    )

    // 初始化IOTC
    AsyncFunction("initIOTC") { licenseKey: String, appUID: String, promise: Promise ->
      // The SDK takes appUID before licenseKey, the reverse of the JS argument order. The
      // callback settles the promise only the first time the SDK reports.
      Camera.TK_initIOTCWithLicenseKey(contextOf(), appUID, licenseKey, SdkInitCallback(promise, Ref.BooleanRef()))
    }

      // 连接和监听
    AsyncFunction("initTutkCamera") { deviceId: String ->
      val manager = CameraManager.getInstance()
      // The listener is installed on every call, before the check for an already registered
      // camera. Each event carries the deviceId, so one listener can serve several devices.
      manager.setCameraListener(object : CameraListener {
        override fun onReceiveFrameInfo(deviceId: String?, channel: Int, frameInfo: FrameInfo?) {
          // JavaScript handlers must use these exact key names. Each frameInfo field arrives as
          // null when frameInfo itself is null.
          sendEvent("onReceiveFrameInfo", mapOf(
            "deviceId" to deviceId,
            "channel" to channel,
            "frameInfoCodec" to frameInfo?.codec_id,
            "frameInfoFlags" to frameInfo?.flags,
            "frameInfoCamIndex" to frameInfo?.cam_index,
            "frameInfoOnlineNum" to frameInfo?.online_num,
            "frameInfoFramRate" to frameInfo?.framerate,
            "frameInfoframeCount" to frameInfo?.frameCount
          ))
        }

        override fun onReceiveIOCtrl(deviceId: String?, channel: Int, ioType: Int, data: ByteArray?) {
          // Only the payload length crosses the bridge, not the bytes, and null data reports 0.
          // For example, an 8-byte response is sent as data: 8.
          sendEvent("onReceiveIOCtrl", mapOf("deviceId" to deviceId, "channel" to channel, "ioType" to ioType, "data" to (data?.size ?: 0)))
        }

        override fun onChannelStatus(deviceId: String?, channel: Int, nSID: Int, nResend: Int) {
          sendEvent("onChannelStatus", mapOf("deviceId" to deviceId, "channel" to channel, "nSID" to nSID, "nResend" to nResend))
        }

        override fun onReceiveVideoData(deviceId: String?, channel: Int, frameData: ByteArray?, frameInfo: FrameInfo?) {
          // Frame bytes are reduced to their size, so JavaScript gets per-frame metadata but never
          // pixel data.
          sendEvent("onReceiveVideoData", mapOf(
            "deviceId" to deviceId,
            "channel" to channel,
            "frameData" to (frameData?.size ?: 0),
            "codec" to frameInfo?.codec_id,
            "flags" to frameInfo?.flags,
            "index" to frameInfo?.cam_index,
            "timestamp" to frameInfo?.timeStamp
          ))
        }

        override fun onAVStreamLoaded(deviceId: String?, videoWidth: Int, videoHeight: Int, mp4FileName: String?, channel: Int) {
          sendEvent("onAVStreamLoaded", mapOf("deviceId" to deviceId, "width" to videoWidth, "height" to videoHeight, "mp4File" to mp4FileName, "channel" to channel))
        }

        override fun onSessionStatus(deviceId: String?, channel: Int, sessionInfo: SInfo?) {
          // sid is null when the SDK passes no session info.
          sendEvent("onSessionStatus", mapOf("deviceId" to deviceId, "channel" to channel, "sid" to sessionInfo?.Sid))
        }

        override fun onHeadsetChanged(
          deviceId: String?,
          channel: Int,
          pathInfo: Int,
          action: Int,
          devName: String?,
        ) {
          sendEvent("onHeadsetChanged", mapOf("deviceId" to deviceId, "channel" to channel, "pathInfo" to pathInfo, "action" to action, "devName" to devName))
        }

      })
      val cam = Camera()
      Log.i("tutk-module", "initTutkCamera  deviceId=$deviceId")

      // Registration happens only for an unknown deviceId. A repeated call keeps the existing
      // camera, its connection listener and its controller listeners.
      if (manager.getCamera(deviceId) == null) {
        val listener = object : ConnectionListener {
          override fun handleConnectionCamera(actionStatus: Int, uid: String?) {
            // This reuses the onChannelStatus event name with a different shape, carrying status
            // instead of channel, nSID and nResend. Handlers for that event must therefore tell
            // the two shapes apart.
            sendEvent("onChannelStatus", mapOf("deviceId" to deviceId, "status" to actionStatus))
          }
        }
        manager.addCamera(deviceId, cam, listener)
        // The controller ties the new camera's IOTC and video callbacks to a DeviceEventListener
        // bound to this deviceId. Both listeners are registered here, before connectionCamera can
        // connect.
        val controller = CameraController(cam, DeviceEventListener(deviceId, this@TutkModule))
        controller.registerIOTCListener()
        controller.registerVideoDataListeners()
      }
    }

    AsyncFunction("connectionCamera") { deviceId: String, options: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(deviceId)
      Log.w("TutkModule", "connectionCamera: $deviceId")
      // An unregistered ID resolves the promise without connecting. The options map is not read.
      if (cam == null) {

        return@AsyncFunction
      } else {
        // The deviceId itself is passed to connect as the device UID.
        cam.connect(deviceId)
      }
    }




      // 播放控制
    AsyncFunction("startChannel") { deviceId: String, channel: Int ->
      val cam = CameraManager.getInstance().getCamera(deviceId)
      if (cam != null) cam.startChannel(channel)
    }
    AsyncFunction("stopChannel") { deviceId: String, channel: Int ->
      val cam = CameraManager.getInstance().getCamera(deviceId)
      if (cam != null) cam.stop(channel)
    }

    AsyncFunction("startShow") { showSpeaker: Boolean, map: Map<String, Any?> ->

      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      // Showing always uses the default AV channel, whatever channel was passed to startChannel.
      if (cam != null) cam.TK_startShow(Camera.DEFAULT_AV_CHANNEL, showSpeaker, true, false)

    }
    AsyncFunction("stopShow") { map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      if (cam != null) cam.TK_stopShow(Camera.DEFAULT_AV_CHANNEL, true)

    }
    AsyncFunction("disconnectionCamera") { deviceId: String ->
      val cam = CameraManager.getInstance().getCamera(deviceId)
      if (cam != null)
        // Stopping and disconnecting happen only while a session is connected, and the default AV
        // channel is stopped before the session is dropped. Without a connected session the call
        // resolves with no effect.
        if (cam.TK_isSessionConnected()) {
          cam.stop(Camera.DEFAULT_AV_CHANNEL)
          cam.disconnect()
        }

    }

      // 指令通道
    AsyncFunction("sendOrder") { data: IntArray, channel: Int, cmd: Int, map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      if (cam != null) {
        // toByte keeps only the low 8 bits of each Int, so JavaScript values 0 to 255 map onto
        // bytes. For example, 200 becomes -56 (0xC8) and 256 becomes 0.
        val bytes = ByteArray(data.size) { data[it].toByte() }
        cam.TK_sendIOCtrlToChannel(channel, cmd, bytes)
      }
    }
    AsyncFunction("sendBase64Order") { base64: String, cmd: Int, map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      if (cam != null) {
        // Unlike sendOrder, this always targets the default AV channel. Malformed Base64 makes
        // Android's decoder throw IllegalArgumentException, which rejects the promise.
        cam.TK_sendIOCtrlToChannel(Camera.DEFAULT_AV_CHANNEL, cmd, Base64.decode(base64, Base64.DEFAULT))
      }
    }
    AsyncFunction("removeAllCmd") { map: Map<String, Any?> ->
      CameraManager.getInstance().getCamera(map["deviceId"] as String)?.TK_removeAllCmd()
    }

      // 编解码与流参数
      AsyncFunction("setAudioSpeakFormats") { channel: Int, codecId: Int, sampleRate: Int, bitsPerSample: Int, map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)

        // The safe call turns a missing camera into a resolve with null.
        cam?.TK_setAudioSpeakFormats(channel, codecId, sampleRate, bitsPerSample, 1)
      }
      AsyncFunction("setAudioInputCodecId") { codecId: Int, map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)

        cam?.TK_setAudioInputCodecId(Camera.DEFAULT_AV_CHANNEL, codecId)
      }
      AsyncFunction("getAudioInputCodecId") { map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)

        // The promise resolves with a single-entry map, or with null when no camera is registered.
        cam?.let {
          mapOf(
            "audioInputCodecId" to it.TK_getAudioInputCodecId(Camera.DEFAULT_AV_CHANNEL),
          )
        }
      }
    AsyncFunction("getAudioOutputCodecId") { map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)

      cam?.let {
        mapOf(
          "audioOutputCodecId" to it.TK_getAudioOutputCodecId(Camera.DEFAULT_AV_CHANNEL),
        )
      }
    }
    // With no registered camera this resolves an empty map. The sessionMode key appears only when
    // the camera is found.
    AsyncFunction("getCameraData") { deviceId: String ->
      val data = HashMap<String, Any?>()
      val cam = CameraManager.getInstance().getCamera(deviceId)

      if (cam != null) {
        data["sessionMode"] = cam.getSessionMode(Camera.DEFAULT_AV_CHANNEL)
      }
      data
    }
      AsyncFunction("allowImageLoad") { enabled: Boolean ->

      }

      // 多媒体能力
      AsyncFunction("getSnapShotImage") { filePath: String, map: Map<String, Any?>, promise: Promise ->

          val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
          // The && short-circuit counts a missing camera as a failed snapshot, so both cases
          // reject with the same message.
          val snapshot = cam != null && cam.getSnapShotImage(filePath)

        if (!snapshot) {
          promise.reject(CodedException("snapshot image error"))
        } else {

          // The path resolved is the one the caller passed in, not one reported by the SDK.
          promise.resolve(
            mapOf(
              "snapShotPath" to filePath
            )
          )
        }
      }
    AsyncFunction("startRecord") { deviceId: String, channel: Int, map: Map<String, Any?>, promise: Promise ->
      val cam = CameraManager.getInstance().getCamera(deviceId)
      // Recording uses the channel passed in. A missing camera or a false result from startRecord
      // rejects the promise.
      val result = cam != null && cam.startRecord(channel)
      if (result) promise.resolve(null) else promise.reject(
        CodedException("record start error")
      )

    }
    AsyncFunction("stopRecord") { map: Map<String, Any?>, promise: Promise ->
      val manager = CameraManager.getInstance()
      val cam = manager.getCamera(map["deviceId"] as String)
      // Resolves even when no camera is registered; a stopped recording's file is reported
      // through onAVStreamLoaded.
      cam?.stopRecord(Camera.DEFAULT_AV_CHANNEL)?.let { manager.recordingSaved(map["deviceId"] as String, it, Camera.DEFAULT_AV_CHANNEL) }
      promise.resolve(null)

    }
      AsyncFunction("startSoundToPhone") { enable: Boolean, map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
        if (cam != null) cam.setSoundToPhoneMute(enable)
      }
      AsyncFunction("stopSoundToPhone") { map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
        if (cam != null) cam.stopSoundToPhone(Camera.DEFAULT_AV_CHANNEL)

      }
    AsyncFunction("startSoundToDevice") { muteLocal: Boolean, map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      if (cam != null) cam.setSoundToDeviceMute(muteLocal)

    }
    AsyncFunction("stopSoundToDevice") { map: Map<String, Any?> ->
      val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
      if (cam != null) cam.stopSoundToDevice(Camera.DEFAULT_AV_CHANNEL)

    }
      // This setting is applied on the manager, not on a camera, so it takes no deviceId.
      AsyncFunction("setSoundToDeviceCaptureSource") { source: Int, gain: Float ->
        CameraManager.getInstance().setSoundToDeviceCaptureSource(source, gain)

      }
    AsyncFunction("setSoundToPhonePlaySource") { source: Int ->
      CameraManager.getInstance().setSoundToPhonePlaySource(source)
    }
      AsyncFunction("unInitIOTC") {
        // This function leaves the cameras registered in CameraManager in place.
        Camera.iotcUnInitialize()
      }

      // 其它能力
      AsyncFunction("setDecocdeDelayTime") { delayTime: Long, maxDelayTime: Long, map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
        // Both delay values go to the default AV channel as Long.
        cam?.TK_setDecodeDelayTime(Camera.DEFAULT_AV_CHANNEL, delayTime, maxDelayTime)
      }
      // 蓝牙
      AsyncFunction("registerBluetoothReceiver") {
        // The headset observer is set before the receiver is registered, so the first broadcast
        // already has a target. Failures are logged only when they carry a message, and the
        // promise resolves either way.
        try {
          CameraManager.getInstance().setHeadsetObserver(HeadsetListener(this@TutkModule))
          CameraManager.getInstance().bluetoothReceiver.register(contextOf())
        } catch (e: Exception) {
          e.message?.let { Log.e("RegisterBluetoothReceiver", it) }
        }
      }
      AsyncFunction("unRegisterBluetoothReceiver") {
        try {
          // Errors, such as unregistering a receiver that was never registered, are caught and
          // logged rather than rejecting the call.
          CameraManager.getInstance().bluetoothReceiver.unregister(contextOf())
        } catch (e: Exception) {
          e.message?.let { Log.e("unRegisterBluetoothReceiver", it) }
        }
      }
      // 查询接口
      Function("getConnectionStateOfChannel") { map: Map<String, Any?> ->
        val cam = CameraManager.getInstance().getCamera(map["deviceId"] as String)
        // This is a synchronous Function, so JavaScript gets the state, or null for an
        // unregistered ID, without awaiting a promise.
        cam?.getConnectionState(Camera.DEFAULT_AV_CHANNEL)
      }


    // 视图接口
    View(CameraView::class) {
      // Each prop handler builds an updater from the view and the new value. The returned object
      // is not stored here.
      Prop("deviceId") { view: CameraView, deviceId: String ->
        DeviceIdUpdater(view, deviceId)
      }
      Prop("isAttachCamera") { view: CameraView, isAttachCamera: Boolean ->
        AttachCameraUpdater(view, isAttachCamera)
      }
      Prop("channel") { view: CameraView, channel: Int ->
        ChannelUpdater(view, channel)
      }
      Prop("isTransform") { view: CameraView, isTransform: Boolean? ->
        NoopBooleanUpdater(view, isTransform)
      }

    }
  }
}
