/*
 * Single callback, invoked through CameraManager's receiver and only while an observer is
 * registered.
 */
package app.camera;

/**
 * Hears headset route changes: headset 1 is Bluetooth, 2 is wired.
 */
public interface HeadsetObserver {

  void onHeadsetChanged(int headset, boolean isOn);
}
