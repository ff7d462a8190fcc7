/*
 * Callback interface for one camera's raw events, delivered as Bundles or as plain status, channel
 * and error numbers.
 */
package app.camera;

import android.os.Bundle;

/**
 * Camera events as CameraController hands them on.
 */
public interface CameraCallback {

  void onIOCtrl(Bundle iOCtrl);

  void onVideoData(Bundle pocket);

  void onChannelStatus(int status, int channel);

  void onFrameInfo(Bundle pocket);

  void onSessionStatus(int status);

  void onConnFailErrCode(int error);
}
