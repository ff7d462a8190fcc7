// Stand-in for the SDK's native codec library (software video decoder, YUV renderer and audio
// codec). A plain Java stand-in that decodes and converts for real. Only what the callers use:
// - video: codec 79 (MJPEG, one whole JPEG per frame) is decoded with javax.imageio into I420
//   (Y, U, V planes, BT.601 limited range); the last picture is kept for getRgbData, which returns
//   width * height * 4 bytes in the order R, G, B, A (as YuvUtils.nativeI420ToArgb does);
// - drawing: decoded pictures and drawFrame planes are drawn, scaled to fit, onto the surface
//   given to setSurface with lockCanvas / unlockCanvasAndPost (skipped while the surface is not
//   valid); filters are accepted and ignored;
// - audio: 138 = G.711 mu-law (8-bit codes <-> 16-bit little-endian PCM), 140 = raw 16-bit
//   little-endian PCM passed through; any other codec is refused by the init methods.
package com.tutk.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import com.tutk.libyuv.YuvUtils;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

public class FFmpeg {

  private static final int CODEC_MJPEG = 79;
  private static final int CODEC_G711U = 138;
  private static final int CODEC_PCM = 140;

  private int videoCodec;
  private int decodeType;
  private int decodeMode;
  private Surface surface;
  private int[] picture; // last decoded picture, ARGB ints
  private int picWidth;
  private int picHeight;
  private int audioDecoder = -1;
  private int audioEncoder = -1;

  public void setDecodeType(int type) {
    decodeType = type;
  }

  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  public void setFilter(String cmd, boolean flag) {
  }

  public int startAVFilter(String cmd, boolean start) {
    return 0;
  }

  public void initDecoder(int codecId) {
    videoCodec = codecId;
  }

  public void setDecodeMode(int mode) {
    decodeMode = mode;
  }

  /** Releases the video decoder and surface binding; the instance can be initialised again. */
  public void release() {
    videoCodec = 0;
    surface = null;
    picture = null;
    picWidth = 0;
    picHeight = 0;
  }

  /**
   * Decodes one frame. Fills outSize with width and height (0, 0 on failure) and returns the
   * picture as I420, or null when the codec is not MJPEG or the data is no readable JPEG.
   */
  public byte[] decode(byte[] data, int len, int[] outSize) {
    outSize[0] = 0;
    outSize[1] = 0;
    BufferedImage img = null;
    if (videoCodec == CODEC_MJPEG) {
      try {
        img = ImageIO.read(new ByteArrayInputStream(data, 0, len));
      } catch (Exception e) {
        img = null;
      }
    }
    if (img == null) {
      return null;
    }
    int w = img.getWidth();
    int h = img.getHeight();
    picture = img.getRGB(0, 0, w, h, null, 0, w);
    picWidth = w;
    picHeight = h;
    outSize[0] = w;
    outSize[1] = h;
    draw(picture, w, h);
    return toI420(picture, w, h);
  }

  /** The last decoded picture as R, G, B, A bytes (width * height * 4), or null if none. */
  public byte[] getRgbData(byte[] y, byte[] u, byte[] v, int width, int height, boolean flag) {
    if (picture == null) {
      return null;
    }
    byte[] out = new byte[picWidth * picHeight * 4];
    for (int i = 0; i < picture.length; i++) {
      int p = picture[i];
      out[i * 4] = (byte) (p >> 16);
      out[i * 4 + 1] = (byte) (p >> 8);
      out[i * 4 + 2] = (byte) p;
      out[i * 4 + 3] = (byte) (p >>> 24);
    }
    return out;
  }

  /**
   * Draws I420 planes onto the surface. yStride is the Y row length and the picture width (the
   * height is y.length / yStride); uStride is the U and V row length.
   */
  public void drawFrame(byte[] y, byte[] u, byte[] v, int yStride, int uStride, boolean flag) {
    int w = yStride;
    int h = y.length / yStride;
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    byte[] i420 = new byte[w * h + 2 * cw * ch];
    System.arraycopy(y, 0, i420, 0, w * h);
    for (int row = 0; row < ch; row++) {
      System.arraycopy(u, row * uStride, i420, w * h + row * cw, cw);
      System.arraycopy(v, row * uStride, i420, w * h + cw * ch + row * cw, cw);
    }
    byte[] rgba = new byte[w * h * 4];
    YuvUtils.nativeI420ToArgb(i420, i420.length, w, h, rgba, 0, false);
    int[] px = new int[w * h];
    for (int i = 0; i < px.length; i++) {
      px[i] = 0xFF000000 | (rgba[i * 4] & 0xFF) << 16 | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
    }
    draw(px, w, h);
  }

  private void draw(int[] px, int w, int h) {
    if (surface == null || !surface.isValid()) {
      return;
    }
    Canvas canvas = surface.lockCanvas(null);
    Bitmap bitmap = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    surface.unlockCanvasAndPost(canvas);
    bitmap.recycle();
  }

  // ARGB ints -> I420, BT.601 limited range; each chroma sample averages its 2x2 block.
  private static byte[] toI420(int[] px, int w, int h) {
    int cw = (w + 1) / 2;
    int ch = (h + 1) / 2;
    byte[] out = new byte[w * h + 2 * cw * ch];
    int uOff = w * h;
    int vOff = uOff + cw * ch;
    for (int i = 0; i < w * h; i++) {
      int p = px[i];
      int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
      out[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }
    for (int cy = 0; cy < ch; cy++) {
      for (int cx = 0; cx < cw; cx++) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int yy = cy * 2; yy < Math.min(cy * 2 + 2, h); yy++) {
          for (int xx = cx * 2; xx < Math.min(cx * 2 + 2, w); xx++) {
            int p = px[yy * w + xx];
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
            n++;
          }
        }
        r /= n;
        g /= n;
        b /= n;
        out[uOff + cy * cw + cx] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        out[vOff + cy * cw + cx] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- audio

  /** dataBitsFlag and channelFlag are 0/1 flags; true for codecs 138 and 140. */
  public boolean initAudioDecoder(int codec, int sampleRate, int dataBitsFlag, int channelFlag) {
    boolean ok = codec == CODEC_G711U || codec == CODEC_PCM;
    audioDecoder = ok ? codec : -1;
    return ok;
  }

  /** mu-law codes -> 16-bit little-endian PCM; PCM is copied through; null if not initialised. */
  public byte[] decodeAudio(byte[] data, int len) {
    if (audioDecoder == CODEC_PCM) {
      byte[] out = new byte[len];
      System.arraycopy(data, 0, out, 0, len);
      return out;
    }
    if (audioDecoder != CODEC_G711U) {
      return null;
    }
    byte[] out = new byte[len * 2];
    for (int i = 0; i < len; i++) {
      int s = ulawToLinear(data[i]);
      out[i * 2] = (byte) s;
      out[i * 2 + 1] = (byte) (s >> 8);
    }
    return out;
  }

  public void releaseAudioDecoder() {
    audioDecoder = -1;
  }

  /** true for codecs 138 and 140; the input is 16-bit little-endian PCM. */
  public boolean initAudioEncoder(int codec, int sampleRate, int audioFormat, int channelConfig) {
    boolean ok = codec == CODEC_G711U || codec == CODEC_PCM;
    audioEncoder = ok ? codec : -1;
    return ok;
  }

  /** 16-bit little-endian PCM -> mu-law codes (138) or a copy (140); null if not initialised. */
  public byte[] encodeAudio(byte[] pcm, int len) {
    if (audioEncoder == CODEC_PCM) {
      byte[] out = new byte[len];
      System.arraycopy(pcm, 0, out, 0, len);
      return out;
    }
    if (audioEncoder != CODEC_G711U) {
      return null;
    }
    byte[] out = new byte[len / 2];
    for (int i = 0; i < out.length; i++) {
      out[i] = linearToUlaw((short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8)));
    }
    return out;
  }

  public void closeAudioEncoder() {
    audioEncoder = -1;
  }

  // G.711 mu-law (ITU-T G.711), on 16-bit samples: bias 132, 8 segments, 4-bit mantissa, the
  // code word sent inverted. The device stand-in (AVAPIs) encodes its audio with it too.
  public static byte linearToUlaw(short sample) {
    int s = sample;
    int sign = 0;
    if (s < 0) {
      sign = 0x80;
      s = -s;
    }
    s = Math.min(s, 32635) + 132;
    int exp = 7;
    for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) {
      exp--;
    }
    int mantissa = (s >> (exp + 3)) & 0x0F;
    return (byte) ~(sign | (exp << 4) | mantissa);
  }

  private static int ulawToLinear(byte code) {
    int u = ~code & 0xFF;
    int exp = (u >> 4) & 0x07;
    int s = ((((u & 0x0F) << 3) + 132) << exp) - 132;
    return (u & 0x80) != 0 ? -s : s;
  }
}
