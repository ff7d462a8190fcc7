/*
 * Drives the video monitor of the host's view: gives it a surface, dispatches touch gestures and
 * reads what it shows. It also describes pictures from JPEG files and recordings. The two
 * Robolectric shadows and BufferCanvas share one map from SurfaceTexture to Bitmap. A Surface made
 * from a registered texture draws into that bitmap, and TextureView.getBitmap copies it back, so
 * drawing and reading meet in the same buffer. ExampleHost must have created the view first, and
 * "surface" must run before "screen" shows anything.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.VideoMonitor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowTextureView;

/**
 * The phone's side of the live view run, on ExampleHost.view's VideoMonitor:
 * <ul>
 * <li>{@code video surface <w> <h>}: the window system gives the monitor a SurfaceTexture with a
 * w x h buffer and tells its listener, as when the view is shown on a device;
 * <li>{@code video fling left|right|up|down}: a fling of touch events is dispatched to the monitor;
 * <li>{@code video jpeg <path>}: what the JPEG file at path shows;
 * <li>{@code video screen}: what the monitor shows, at 160x120;
 * <li>{@code video record}: the frames of the newest recording in the temporary directory.
 * </ul>
 * A picture is described by its size, its background colour and where its orange bar is: the
 * device stand-in draws a dark grey picture with an orange bar that moves 4 px a frame.
 */
public final class VideoExample {

  public static String run(Context context, String rest) throws Exception {
    String[] args = rest.trim().split("\\s+");
    VideoMonitor monitor = ExampleHost.view.getVideoMonitor();
    switch (args[0]) {
      case "surface": {
        int w = Integer.parseInt(args[1]);
        int h = Integer.parseInt(args[2]);
        SurfaceTexture texture = new SurfaceTexture(0);
        // The buffer is registered before the monitor gets the texture, so any Surface made from
        // it already has a buffer to draw into.
        BufferSurface.buffers.put(texture, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        monitor.setSurfaceTexture(texture);
        // The listener is called directly, as the window system would call it when the view
        // appears.
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, w, h);
        return "the monitor shows a " + w + "x" + h + " surface";
      }
      case "fling": {
        // Any other word gives 0 for both, so the gesture stays in place.
        int dx = args[1].equals("left") ? -1 : args[1].equals("right") ? 1 : 0;
        int dy = args[1].equals("up") ? -1 : args[1].equals("down") ? 1 : 0;
        long t = SystemClock.uptimeMillis();
        float x = 200, y = 200;
        // Down at (200, 200), then eight moves 20 px apart every 10 ms, then up 160 px away at 90
        // ms; a left fling ends at x=40.
        monitor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
          monitor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * 20 * i, y + dy * 20 * i, 0));
        }
        monitor.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x + dx * 160, y + dy * 160, 0));
        return "fling " + args[1] + ": 160 px in 90 ms";
      }
      case "jpeg":
        return describe(ImageIO.read(new File(args[1])));
      case "screen": {
        // getBitmap is served by BufferTextureView, which scales the monitor's buffer into this
        // 160x120 bitmap.
        Bitmap shown = monitor.getBitmap(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
          for (int x = 0; x < 160; x++) {
            // Copied into an RGB image so describe can work on it; alpha is dropped.
            img.setRGB(x, y, shown.getPixel(x, y));
          }
        }
        return describe(img);
      }
      case "record": {
        File newest = null;
        // Picks the newest .mjpeg file in the temporary directory by modification time.
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.endsWith(".mjpeg"))) {
          if (newest == null || f.lastModified() > newest.lastModified()) {
            newest = f;
          }
        }
        byte[] bytes = Files.readAllBytes(newest.toPath());
        List<String> frames = new ArrayList<>();
        // Each JPEG runs from FFD8 to FFD9; entropy-coded data never holds FFD9.
        for (int start = 0, i = 0; i + 1 < bytes.length; i++) {
          if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xD9) {
            // A frame spans from start up to and including the FFD9 marker, hence the +2.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes, start, i + 2 - start));
            frames.add(img == null ? "unreadable" : describe(img));
            start = i + 2;
          }
        }
        return newest.getName() + ": " + bytes.length + " bytes, " + frames.size() + " JPEG frames: "
            + frames.get(0) + " ... " + frames.get(frames.size() - 1);
      }
      default:
        throw new IllegalArgumentException(rest);
    }
  }

  private static String describe(BufferedImage img) {
    // Scans the row two thirds down (row 80 of 120) for orange pixels, meaning red above 200,
    // green above 140 and blue below 100.
    int row = img.getHeight() * 2 / 3;
    int first = -1;
    int last = -1;
    for (int x = 0; x < img.getWidth(); x++) {
      int p = img.getRGB(x, row);
      if ((p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 140 && (p & 0xFF) < 100) {
        last = x;
        first = first < 0 ? x : first;
      }
    }
    // The background is sampled near the top-right corner at (width-2, 2) and masked to RGB.
    return img.getWidth() + "x" + img.getHeight() + String.format(" background #%06x", img.getRGB(img.getWidth() - 2, 2) & 0xFFFFFF)
        + (first < 0 ? " no bar" : " bar x=" + first + ".." + last);
  }

  /**
   * Stand-in for the display system's buffer queue under Robolectric (whose Surface gives a 0x0
   * canvas): a Surface made from a SurfaceTexture locks a canvas that draws into that texture's
   * buffer.
   */
  @Implements(Surface.class)
  public static class BufferSurface extends ShadowSurface {
    /**
     * Synchronized because drawing and reading may happen on different threads.
     */
    static final Map<SurfaceTexture, Bitmap> buffers = Collections.synchronizedMap(new HashMap<>());

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
      // getSurfaceTexture gives the texture this Surface was built from, so the canvas draws into
      // the buffer registered for it.
      return new BufferCanvas(buffers.get(getSurfaceTexture()));
    }

    /**
     * Nothing to post, because the drawing already went into the buffer.
     */
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
    }
  }

  /** Stand-in for the TextureView's hardware layer: getBitmap copies its texture's buffer. */
  @Implements(TextureView.class)
  public static class BufferTextureView extends ShadowTextureView {
    @RealObject
    private TextureView textureView;

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
      // Without a registered buffer, the bitmap is returned as it came in.
      Bitmap buffer = BufferSurface.buffers.get(textureView.getSurfaceTexture());
      if (buffer != null) {
        copyScaled(buffer, bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
      }
      return bitmap;
    }
  }

  /** A canvas whose bitmap drawing scales the pixels into the buffer. */
  static final class BufferCanvas extends Canvas {
    private final Bitmap buffer;

    BufferCanvas(Bitmap buffer) {
      this.buffer = buffer;
    }

    /**
     * Width and height report the buffer's size, so callers size their drawing to it.
     */
    @Override
    public int getWidth() {
      return buffer.getWidth();
    }

    @Override
    public int getHeight() {
      return buffer.getHeight();
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
      // The source rectangle and paint are ignored; the whole bitmap is scaled into dst.
      copyScaled(bitmap, buffer, dst);
    }
  }

  /**
   * Scales from to dst's size with filtering and writes it at dst's top-left corner. For example,
   * a 640x480 frame drawn into a 160x120 rect at (0,0) fills that whole bitmap.
   */
  static void copyScaled(Bitmap from, Bitmap to, Rect dst) {
    int w = dst.width();
    int h = dst.height();
    int[] pixels = new int[w * h];
    Bitmap.createScaledBitmap(from, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
    to.setPixels(pixels, 0, w, dst.left, dst.top, w, h);
  }
}
