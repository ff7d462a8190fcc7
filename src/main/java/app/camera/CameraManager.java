/*
 * Keeps one process-wide map of cameras keyed by deviceId and turns each camera's SDK callbacks
 * into calls on the single module-level CameraListener, tagged with that deviceId. addCamera has
 * to run for a device before any other per-device method. Every command looks the camera up in the
 * map and quietly does nothing, or reports false or null, when it is absent. The listener and
 * headset observer are volatile fields that may be replaced at any time. Each callback reads them
 * when it fires and skips the call while they are unset. Headset route changes reach the observer
 * through the receiver this class owns and hands out.
 */
package app.camera;

import android.util.Base64;

import com.tutk.IOTC.AVChannel;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Recorder;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered cameras by deviceId, and the bridge from each camera's SDK listeners to the
 * module's CameraListener and the camera's ConnectionListener.
 */
public class CameraManager {

  /**
   * Created eagerly, and getInstance returns this same object, so every command and callback
   * shares one camera map.
   */
  public static final CameraManager instance = new CameraManager();

  public static CameraManager getInstance() {
    return instance;
  }

  public interface BooleanCallback {
    void onResult(boolean result);
  }

  /**
   * ConcurrentHashMap because SDK threads fire callbacks while module calls add and look up
   * cameras; a repeated deviceId replaces the earlier entry.
   */
  private final Map<String, Camera> cameras = new ConcurrentHashMap<>();
  private volatile CameraListener cameraListener;
  private volatile HeadsetObserver headsetObserver;

  /**
   * Route changes are forwarded only while an observer is set; with none the event is dropped, not
   * kept for a later observer.
   */
  private final HeadsetStateReceiver bluetoothReceiver = new HeadsetStateReceiver() {
    @Override
    public void onAudioRouteChanged(int headsetType, boolean isOn) {
      if (headsetObserver != null) headsetObserver.onHeadsetChanged(headsetType, isOn);
    }
  };

  public void setCameraListener(CameraListener listener) {
    this.cameraListener = listener;
  }

  public void setHeadsetObserver(HeadsetObserver observer) {
    this.headsetObserver = observer;
  }

  public HeadsetStateReceiver getBluetoothReceiver() {
    return bluetoothReceiver;
  }

  public Camera getCamera(String deviceId) {
    return cameras.get(deviceId);
  }

  /** Registers the camera and hands its session, channel, IO control and video events on. */
  public void addCamera(String deviceId, Camera camera, ConnectionListener connectionListener) {
    // This map entry is the lookup every later command uses, while the callbacks below capture
    // deviceId directly and never consult the map.
    cameras.put(deviceId, camera);
    // The listener reports events under the deviceId given here rather than the camera's own UID.
    camera.TK_registerIOTCListener(new InterfaceCtrl.SimpleIRegisterIOTCListener() {
      @Override
      public void receiveSessionInfo(Camera camera, int resultCode) {
        // connectionListener must be non-null, since it is called without a check; it gets the raw
        // resultCode and the camera's UID before the module listener hears of the session.
        connectionListener.handleConnectionCamera(resultCode, camera.getDevUID());
        // Only Sid is filled, and the status is always reported on DEFAULT_AV_CHANNEL whichever
        // channel the session serves.
        SInfo info = new SInfo();
        info.Sid = camera.getSid();
        if (cameraListener != null) cameraListener.onSessionStatus(deviceId, Camera.DEFAULT_AV_CHANNEL, info);
      }

      @Override
      public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        // resultCode is not forwarded; the last argument is the first slot of the camera's shared
        // resend array, which starts as -1.
        if (cameraListener != null) cameraListener.onChannelStatus(deviceId, avChannel, camera.getSid(), camera.getResend()[0]);
      }

      @Override
      public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {
        // frameInfo fills only cam_index and codec_id, so the per-event counts are copied in here;
        // bitRate and incompleteFrameCount are not forwarded.
        FrameInfo info = frameInfo(camera, avChannel);
        info.online_num = onlineNum;
        info.framerate = frameRate;
        info.frameCount = frameCount;
        if (cameraListener != null) cameraListener.onReceiveFrameInfo(deviceId, avChannel, info);
      }

      @Override
      public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if (cameraListener != null) cameraListener.onReceiveIOCtrl(deviceId, avChannel, avIOCtrlMsgType, data);
      }
    });
    camera.TK_registerVideoDataListeners(new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
      @Override
      public void onReceiveVideoData(Camera camera, int avChannel, byte[] frameData, byte[] decodedData, long timestamp, boolean isIFrame) {
        FrameInfo info = frameInfo(camera, avChannel);
        // Bit 0 marks a key frame, the same convention AVFrame uses for header flags; decodedData
        // is not forwarded.
        info.flags = isIFrame ? 1 : 0;
        info.timeStamp = timestamp;
        if (cameraListener != null) cameraListener.onReceiveVideoData(deviceId, avChannel, frameData, info);
      }
    });
  }

  /**
   * Builds a fresh FrameInfo per event. The loop scans every channel and the last one whose number
   * matches sets codec_id; with no match it stays 0. Example: channel 1 whose mVideoCodec is 5
   * gives cam_index 1 and codec_id 5.
   */
  private static FrameInfo frameInfo(Camera camera, int avChannel) {
    FrameInfo info = new FrameInfo();
    info.cam_index = avChannel;
    for (AVChannel channel : camera.getmAVChannels()) {
      if (channel.getChannel() == avChannel) info.codec_id = channel.mVideoCodec;
    }
    return info;
  }

  /** Reports a stopped recording's file and picture size to the module (onAVStreamLoaded). */
  public void recordingSaved(String deviceId, Recorder recorder, int channel) {
    // recorder is dereferenced only while a listener is set; width, height and path all come from
    // it, and channel is passed through last.
    if (cameraListener != null) cameraListener.onAVStreamLoaded(deviceId, recorder.getWidth(), recorder.getHeight(), recorder.getPath(), channel);
  }

  /**
   * Stored in Camera's static fields, so the source and gain are shared by every camera rather
   * than set per device.
   */
  public void setSoundToDeviceCaptureSource(int source, float gain) {
    Camera.TK_setSoundToDeviceCaptureSource(source, gain);
  }

  /**
   * Also static; AudioPlayThread reads it when it builds a track, so a change affects only tracks
   * created afterwards.
   */
  public void setSoundToPhonePlaySource(int source) {
    Camera.TK_setSoundToPhonePlaySource(source);
  }

  // Manager-level forms of the module's functions, for the compiled function bodies in this
  // package. Each acts on the camera and channel that its arguments name.

  /** Performs stopSoundToPhone (matched by its one Map argument). */
  public void stopSoundToPhone(CameraArgs args) {
    // An unknown deviceId is ignored without error, the same convention every command below
    // follows.
    Camera camera = getCamera(args.getDeviceId());
    if (camera != null) camera.stopSoundToPhone(args.getChannel());
  }

  /** Performs startShow on the channel, decoding in software when softDecode is set. */
  public void startStream(CameraArgs args, boolean softDecode) {
    Camera camera = getCamera(args.getDeviceId());
    // avNoClearBuf is false, so both frame queues are cleared first, and non-key frames are never
    // dropped.
    if (camera != null) camera.TK_startShow(args.getChannel(), false, softDecode, false);
  }

  /** Performs stopShow. */
  public void stopStream(CameraArgs args) {
    Camera camera = getCamera(args.getDeviceId());
    // sendStopCmd true makes the receive threads tell the device to stop streaming.
    if (camera != null) camera.TK_stopShow(args.getChannel(), true);
  }

  /** Performs startShow (matched by its Boolean and Map arguments); flag is showSpeaker. */
  public void startShow(CameraArgs args, boolean flag) {
    Camera camera = getCamera(args.getDeviceId());
    // Decoding is always software here, and flag lands in TK_startShow's avNoClearBuf position, so
    // false clears the queued frames.
    if (camera != null) camera.TK_startShow(args.getChannel(), flag, true, false);
  }

  /** Performs startSoundToPhone (matched by its Boolean and Map arguments). */
  public void startSoundToPhone(boolean enable, CameraArgs args) {
    Camera camera = getCamera(args.getDeviceId());
    // The channel in args is not used: Camera.setSoundToPhoneMute always acts on
    // DEFAULT_AV_CHANNEL, and enable decides whether decoded audio is played.
    if (camera != null) camera.setSoundToPhoneMute(enable);
  }

  /** Performs startSoundToDevice (matched by its Boolean and Map arguments). */
  public void startSoundToDevice(CameraArgs args, boolean muteLocal) {
    Camera camera = getCamera(args.getDeviceId());
    // Also default-channel only; muteLocal is stored as the channel's sendAudio, and the send
    // thread starts on the first call.
    if (camera != null) camera.setSoundToDeviceMute(muteLocal);
  }

  /** Performs startChannel (matched by its String and Int arguments). */
  public void startChannel(String deviceId, int channel) {
    Camera camera = getCamera(deviceId);
    // Does nothing when the camera already has that channel started.
    if (camera != null) camera.startChannel(channel);
  }

  /** Performs stopChannel (matched by its String and Int arguments). */
  public void stopChannel(String deviceId, int channel) {
    Camera camera = getCamera(deviceId);
    // Camera.stop tears down video, audio, recording and the IO control threads of that channel.
    if (camera != null) camera.stop(channel);
  }

  /** getCameraData's sessionMode. */
  public Object getSessionMode(String deviceId) {
    Camera camera = getCamera(deviceId);
    // A boxed Integer, or null for an unknown device; -1 means the camera has no live session or
    // the SDK check failed.
    return camera == null ? null : camera.getSessionMode(Camera.DEFAULT_AV_CHANNEL);
  }

  /** Performs disconnectionCamera. */
  public void disconnect(String deviceId) {
    Camera camera = getCamera(deviceId);
    // With no connected session nothing happens, and any started channels are left as they are.
    if (camera != null && camera.TK_isSessionConnected()) {
      // disconnect stops every listed channel again, but stop has already removed this one, so the
      // repeat finds nothing and returns.
      camera.stop(Camera.DEFAULT_AV_CHANNEL);
      camera.disconnect();
    }
  }

  /** Performs stopRecord (matched by its Map and promise arguments), then reports true. */
  public void stopRecord(CameraArgs args, BooleanCallback callback) {
    Camera camera = getCamera(args.getDeviceId());
    if (camera != null) camera.stopRecord(args.getChannel());
    // Reports true even for an unknown device or when no recording ran, and the Recorder
    // stopRecord returns is dropped, so recordingSaved is not reached from here.
    callback.onResult(true);
  }

  /** Performs getSnapShotImage to the path, reporting whether the picture was saved. */
  public void getSnapShotImage(String path, CameraArgs args, BooleanCallback callback) {
    Camera camera = getCamera(args.getDeviceId());
    // Camera.getSnapShotImage can block the caller for about five seconds; an unknown device gives
    // false immediately.
    callback.onResult(camera != null && camera.getSnapShotImage(path));
  }

  /** Performs startRecord for the deviceId and channel, reporting whether it started. */
  public void startRecord(String deviceId, int channel, CameraArgs args, BooleanCallback callback) {
    Camera camera = getCamera(deviceId);
    // args is not read: deviceId and channel come from the separate parameters. False for an
    // unknown device, an unstarted channel, or one already recording.
    callback.onResult(camera != null && camera.startRecord(channel));
  }

  /** Performs sendBase64Order (matched by its String, Int and Map arguments). */
  public void sendBase64Order(String base64, int cmd, CameraArgs args) {
    Camera camera = getCamera(args.getDeviceId());
    // Base64.decode throws IllegalArgumentException on malformed input, so nothing is queued in
    // that case.
    if (camera != null) camera.TK_sendIOCtrlToChannel(args.getChannel(), cmd, Base64.decode(base64, Base64.DEFAULT));
  }

  /** Performs sendOrder: the ints are sent as bytes on the channel. */
  public void sendBuffer(int[] data, int channel, CameraArgs args, int cmd) {
    // args supplies only the device; the channel parameter chooses where the bytes are sent.
    Camera camera = getCamera(args.getDeviceId());
    if (camera == null) return;
    byte[] bytes = new byte[data.length];
    // The cast keeps the low 8 bits: 255 and -1 both become byte -1, and 256 becomes 0.
    for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
    camera.TK_sendIOCtrlToChannel(channel, cmd, bytes);
  }
}
