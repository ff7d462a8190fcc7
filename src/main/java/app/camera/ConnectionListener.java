/*
 * One callback per session result, carrying the SDK result code and the device UID.
 */
package app.camera;

/**
 * Connection status of one registered camera.
 */
public interface ConnectionListener {

  void handleConnectionCamera(int actionStatus, String uid);
}
