/*
 * Mutable holder built fresh per event by CameraManager; any field left unfilled stays zero.
 */
package app.camera;

/**
 * Frame details forwarded with frame-info and video-data events.
 */
public class FrameInfo {
  public int codec_id;
  public int flags;
  public int cam_index;
  public int online_num;
  public int framerate;
  public int frameCount;
  public long timeStamp;
}
