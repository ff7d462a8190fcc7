/*
 * Mutable holder whose Sid CameraManager copies from the camera's current session id.
 */
package app.camera;

/**
 * Session details forwarded with session-status events.
 */
public class SInfo {
  public int Sid;
}
