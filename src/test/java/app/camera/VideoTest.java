/*
 * Robolectric tests of live video: starting and stopping the show, decode pacing and recovery
 * after stalls, joining split JPEG frames, recording and snapshots, and the CameraView monitor's
 * touch, surface and attach handling. Helpers connect a camera, attach a view through the module's
 * view definition, and count decoded frames with a registered listener. After every test the
 * harness disconnects each connected camera, so its stream threads stop.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tutk.IOTC.AVChannel;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.MediaCodecVideoRecvThread;
import com.tutk.IOTC.VideoRecvThread;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

  private final ModuleHarness harness = new ModuleHarness();

  @After
  public void disconnect() throws Exception {
    harness.disconnectAll();
  }

  /** Connects, attaches a CameraView to channel 0 when asked, and starts the live view. */
  private String show(String uid, boolean attach) throws Exception {
    harness.connect(uid);
    if (attach) {
      attachedView(uid);
    }
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.result("startShow", "[false, " + options + "]");
    // The first video data event shows frames are flowing before the caller goes on.
    harness.awaitEvent("onReceiveVideoData", e -> uid.equals(e.get("deviceId")));
    return options;
  }

  /** Counts the decoded frames the camera reports during ms. */
  private static int framesIn(String uid, long ms) throws InterruptedException {
    AtomicInteger frames = new AtomicInteger();
    InterfaceCtrl.SimpleIRegisterVideoDataListener counter = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
      @Override
      public void onReceiveVideoData(Camera camera, int ch, byte[] frame, byte[] decoded, long timestamp, boolean isIFrame) {
        frames.incrementAndGet();
      }
    };
    Camera camera = CameraManager.getInstance().getCamera(uid);
    // The listener is registered only for the given time, so it counts only frames decoded in that
    // window.
    camera.TK_registerVideoDataListeners(counter);
    Thread.sleep(ms);
    camera.TK_unregisterVideoDataListeners(counter);
    return frames.get();
  }

  private CameraView attachedView(String uid) {
    CameraView view = (CameraView) harness.definition.createView(RuntimeEnvironment.getApplication());
    harness.definition.setProp(view, "deviceId", uid);
    harness.definition.setProp(view, "channel", 0);
    // Props go through the module definition, so the view's own prop setters run; the attach flag
    // comes last, after the camera and channel it attaches to are set.
    harness.definition.setProp(view, "isAttachCamera", true);
    return view;
  }

  @Test
  public void startShowBringsFrameInfoAndVideoDataUntilStopShow() throws Exception {
    String uid = "VIDEO000000000000001";
    String options = show(uid, false);
    Map<String, Object> info = harness.awaitEvent("onReceiveFrameInfo", e -> uid.equals(e.get("deviceId")) && e.containsKey("frameInfoCodec"));
    // 79 is the codec value in the stream's frame info; the JPEG test writes the same value into
    // its own frame info.
    assertEquals(79, info.get("frameInfoCodec"));
    harness.result("stopShow", "[" + options + "]");
    // Waiting for the 768 event lets stopShow take effect before frames are counted, and no frame
    // may arrive in the second that follows.
    harness.awaitEvent("onReceiveIOCtrl", e -> uid.equals(e.get("deviceId")) && Integer.valueOf(768).equals(e.get("ioType")));
    assertEquals(0, framesIn(uid, 1000));
  }

  @Test
  public void decodeDelaySlowsTheDecoding() throws Exception {
    String uid = "VIDEO000000000000002";
    String options = show(uid, false);
    harness.result("setDecocdeDelayTime", "[500, 1500, " + options + "]");
    // The stream brings a frame every ~66 ms; the delay holds decoded frames about 500 ms apart
    // until the backlog makes the decoder catch up.
    long[] last = {0};
    long[] longestGap = {0};
    Camera camera = CameraManager.getInstance().getCamera(uid);
    InterfaceCtrl.SimpleIRegisterVideoDataListener gaps = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
      @Override
      public void onReceiveVideoData(Camera camera, int ch, byte[] frame, byte[] decoded, long timestamp, boolean isIFrame) {
        long now = System.currentTimeMillis();
        // The first frame only sets the starting point; each later frame can widen the largest gap
        // seen.
        longestGap[0] = last[0] == 0 ? 0 : Math.max(longestGap[0], now - last[0]);
        last[0] = now;
      }
    };
    camera.TK_registerVideoDataListeners(gaps);
    Thread.sleep(1500);
    camera.TK_unregisterVideoDataListeners(gaps);
    // 400 ms leaves room under the 500 ms delay for timing jitter.
    assertTrue(longestGap[0] + " ms", longestGap[0] >= 400);
  }

  @Test
  public void liveViewGoesOnDecodingAfterAFramePeriodOverruns() throws Exception {
    String uid = "VIDEO000000000000007";
    show(uid, false);
    AVChannel channel = CameraManager.getInstance().getCamera(uid).getmAVChannels().get(0);
    // Holding the decode queue stalls the dispatch of a frame far past its 66 ms period.
    synchronized (channel.videoDecodeFrameQueue) {
      // Sleeping inside the lock keeps the decode side away from the queue for 400 ms, about six
      // 66 ms frame periods.
      Thread.sleep(400);
    }
    // The extra 500 ms gives decoding time to resume before frames are counted.
    Thread.sleep(500);
    assertTrue(framesIn(uid, 1000) > 0);
  }

  @Test
  public void hardwareLiveViewGoesOnQueueingAfterAFramePeriodOverruns() throws Exception {
    String uid = "VIDEO000000000000009";
    harness.connect(uid);
    Camera camera = CameraManager.getInstance().getCamera(uid);
    AVChannel channel = camera.getmAVChannels().get(0);
    // The camera's own TK_startShow is called instead of the module function, and the sleep lets
    // frames start arriving.
    camera.TK_startShow(0, false, false, false);
    Thread.sleep(1000);
    // Holding the decode queue stalls the move of a frame far past its 66 ms period.
    synchronized (channel.videoDecodeFrameQueue) {
      Thread.sleep(400);
    }
    Thread.sleep(500);
    // Two readings a second apart must show the queue growing, meaning frames are still being
    // queued after the stall.
    int queued = channel.videoDecodeFrameQueue.size();
    Thread.sleep(1000);
    assertTrue(queued + " frames", channel.videoDecodeFrameQueue.size() > queued);
  }

  @Test
  public void aStopRightAfterTheStartEndsTheReceiveThread() throws Exception {
    String uid = "VIDEO000000000000008";
    harness.connect(uid);
    Camera camera = CameraManager.getInstance().getCamera(uid);
    AVChannel channel = camera.getmAVChannels().get(0);
    // Each receive thread is stopped right after it starts, possibly before its loop begins, and
    // both must still end within 2 s.
    VideoRecvThread software = new VideoRecvThread(channel, true, camera);
    software.start();
    software.stopReceiving(true);
    MediaCodecVideoRecvThread hardware = new MediaCodecVideoRecvThread(channel, true, camera);
    hardware.start();
    hardware.stopRecv(true);
    software.join(2000);
    hardware.join(2000);
    assertFalse("software path", software.isAlive());
    assertFalse("hardware path", hardware.isAlive());
  }

  @Test
  public void aJpegFrameInThreePiecesIsDecodedWhole() throws Exception {
    String uid = "VIDEO000000000000010";
    show(uid, false);
    Camera camera = CameraManager.getInstance().getCamera(uid);
    AVChannel channel = camera.getmAVChannels().get(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
    byte[] jpeg = out.toByteArray();
    // A 16-byte frame info with 79, the codec the stream reports, in byte 0 and 1 in byte 2.
    byte[] info = new byte[16];
    info[0] = 79;
    info[2] = 1;
    // A whole 64x48 picture in I420 is 64 × 48 × 3 / 2 = 4608 bytes; the stream's pictures are 160
    // wide, so they never match.
    AtomicInteger whole = new AtomicInteger();
    InterfaceCtrl.SimpleIRegisterVideoDataListener counter = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
      @Override
      public void onReceiveVideoData(Camera camera, int ch, byte[] frame, byte[] decoded, long timestamp, boolean isIFrame) {
        // a 64x48 picture as I420
        whole.addAndGet(decoded != null && decoded.length == 64 * 48 * 3 / 2 ? 1 : 0);
      }
    };
    camera.TK_registerVideoDataListeners(counter);
    // head (ffd8 ...), middle (neither marker) and tail (... ffd9), one after another
    synchronized (channel.videoDecodeFrameQueue) {
      // The lock is held across all three enqueues so no stream frame lands between the pieces;
      // the middle range needs a JPEG longer than 200 bytes.
      for (int[] r : new int[][] {{0, 100}, {100, jpeg.length - 100}, {jpeg.length - 100, jpeg.length}}) {
        byte[] piece = Arrays.copyOfRange(jpeg, r[0], r[1]);
        channel.videoDecodeFrameQueue.enqueue(new AVFrame(0, (byte) 0, info, piece, piece.length));
      }
    }
    Thread.sleep(1000);
    camera.TK_unregisterVideoDataListeners(counter);
    // Exactly one match means the pieces were joined into one picture rather than decoded
    // separately.
    assertEquals(1, whole.get());
  }

  @Test
  public void recordingIsAFileOfTheDecodedPicturesAsJpeg() throws Exception {
    String uid = "VIDEO000000000000003";
    String options = show(uid, false);
    // Recording needs the show running; 700 ms is about ten frame periods at roughly 66 ms each.
    harness.result("startRecord", "[\"" + uid + "\", 0, {}]");
    Thread.sleep(700);
    harness.result("stopRecord", "[" + options + "]");
    Map<String, Object> saved = harness.awaitEvent("onAVStreamLoaded", e -> uid.equals(e.get("deviceId")));
    assertEquals(160, saved.get("width"));
    // The file holds the decoded pictures as consecutive JPEGs, and ImageIO reads only the first.
    byte[] file = Files.readAllBytes(new File((String) saved.get("mp4File")).toPath());
    BufferedImage first = ImageIO.read(new ByteArrayInputStream(file));
    assertEquals(120, first.getHeight());
    int ends = 0;
    // Each FF D9 end-of-image marker closes one picture; JPEG inserts a zero after any FF in coded
    // data, so the pair appears only as a marker.
    for (int i = 0; i + 1 < file.length; i++) {
      ends += (file[i] & 0xFF) == 0xFF && (file[i + 1] & 0xFF) == 0xD9 ? 1 : 0;
    }
    // At least 5 of the roughly ten periods must reach the file.
    assertTrue(ends + " frames", ends >= 5);
  }

  @Test
  public void snapshotOfTheAttachedMonitorIsAJpegOfTheVideoSize() throws Exception {
    String uid = "VIDEO000000000000004";
    // The snapshot is taken from the attached monitor, so the view is attached before the show
    // starts.
    String options = show(uid, true);
    File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snapshot.jpg");
    harness.result("getSnapShotImage", "[\"" + path + "\", " + options + "]");
    BufferedImage picture = ImageIO.read(path);
    assertEquals(160, picture.getWidth());
    // the decode thread goes on after the snapshot
    assertTrue(framesIn(uid, 500) > 0);
  }

  @Test
  public void snapshotOfAnUnknownDeviceRejects() throws Exception {
    try {
      harness.call("getSnapShotImage", "[\"/tmp/none.jpg\", {\"deviceId\": \"UNKNOWN\"}]").get(5, TimeUnit.SECONDS);
      throw new AssertionError("resolved");
    } catch (ExecutionException e) {
      // An unknown device rejects with the CodedException name as its code.
      assertEquals("CodedException", e.getCause().getMessage());
    }
  }

  @Test
  public void flingOnTheAttachedMonitorSendsPtz() throws Exception {
    String uid = "VIDEO000000000000005";
    harness.connect(uid);
    CameraView view = attachedView(uid);
    // The gesture moves 160 px left in 90 ms: down at x 300, eight moves of 20 px every 10 ms,
    // then up at 140, which the monitor must treat as a fling.
    long t = SystemClock.uptimeMillis();
    view.getVideoMonitor().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
    for (int i = 1; i <= 8; i++) {
      view.getVideoMonitor().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - 20 * i, 100, 0));
    }
    view.getVideoMonitor().dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 140, 100, 0));
    // the device answers 4097 with 4098 and the same payload; 3 = left
    Map<String, Object> reply = harness.awaitEvent("onReceiveIOCtrl", e -> uid.equals(e.get("deviceId")) && Integer.valueOf(4098).equals(e.get("type")));
    // trim removes any trailing line break before the text is compared.
    assertEquals("AwgAAAAAAAA=", ((String) reply.get("base64String")).trim());
  }

  @Test
  public void leavingTheScreenReleasesTheMonitorsSurfaceTexture() throws Exception {
    String uid = "VIDEO000000000000011";
    harness.connect(uid);
    CameraView view = attachedView(uid);
    // The view is placed in a running activity, so removing it later detaches it from a window.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    AtomicBoolean released = new AtomicBoolean();
    SurfaceTexture texture = new SurfaceTexture(0) {
      @Override
      public void release() {
        released.set(true);
        super.release();
      }
    };
    view.getVideoMonitor().setSurfaceTexture(texture);
    // The listener is called directly, as it would be when the surface becomes ready, which hands
    // the texture to the monitor.
    view.getVideoMonitor().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
    ((ViewGroup) view.getParent()).removeView(view);
    // Removing the view from its parent must release the texture it was given.
    assertTrue(released.get());
  }

  @Test
  public void detachUnbindsTheMonitorFromTheChannel() throws Exception {
    String uid = "VIDEO000000000000006";
    harness.connect(uid);
    CameraView view = attachedView(uid);
    SurfaceTexture texture = new SurfaceTexture(0);
    view.getVideoMonitor().setSurfaceTexture(texture);
    view.getVideoMonitor().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
    AVChannel channel = CameraManager.getInstance().getCamera(uid).getmAVChannels().get(0);
    // Once its surface is available, the monitor becomes the channel's texture view.
    assertSame(view.getVideoMonitor(), channel.getmTextureView());
    // Turning the attach flag off through the prop must clear that link.
    harness.definition.setProp(view, "isAttachCamera", false);
    assertNull(channel.getmTextureView());
  }
}
