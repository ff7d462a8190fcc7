/*
 * Listener interface for camera events already tagged with the device id and, mostly, the channel.
 * Events carry parsed FrameInfo and SInfo objects, or raw bytes for I/O control and video data,
 * and headset changes carry a path, an action and a device name.
 */
package app.camera;

/**
 * Per-camera events that CameraManager forwards to the module.
 */
public interface CameraListener {

  void onReceiveFrameInfo(String deviceId, int channel, FrameInfo frameInfo);

  void onReceiveIOCtrl(String deviceId, int channel, int ioType, byte[] data);

  void onChannelStatus(String deviceId, int channel, int nSID, int nResend);

  void onReceiveVideoData(String deviceId, int channel, byte[] frameData, FrameInfo frameInfo);

  void onAVStreamLoaded(String deviceId, int videoWidth, int videoHeight, String mp4FileName, int channel);

  void onSessionStatus(String deviceId, int channel, SInfo sessionInfo);

  void onHeadsetChanged(String deviceId, int channel, int pathInfo, int action, String devName);
}
