// Stand-in for the SDK's native codec library (its YUV conversion part). A plain Java stand-in
// that does the conversions for real. Only what MediaDecodeThread calls.
//
// Layouts: I420 = Y plane (w*h), then U, then V ((w+1)/2 * (h+1)/2 each). NV21 = Y plane, then
// interleaved V,U pairs. "ARGB" output is 4 bytes per pixel in the order R, G, B, A: the memory
// layout of an Android ARGB_8888 Bitmap, so Bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb))
// shows the picture.
package com.tutk.libyuv;

public class YuvUtils {

  /** NV21 -> planar Y, U, V (I420 order, which is how every caller reads the result). */
  public static int nativeNV21ToYv12(byte[] src, int srcLen, int width, int height, byte[] dst, int unused, boolean flag) {
    int ySize = width * height;
    int cSize = ((width + 1) / 2) * ((height + 1) / 2);
    System.arraycopy(src, 0, dst, 0, ySize);
    for (int i = 0; i < cSize; i++) {
      dst[ySize + i] = src[ySize + 2 * i + 1];
      dst[ySize + cSize + i] = src[ySize + 2 * i];
    }
    return 0;
  }

  /** I420 -> R, G, B, A bytes (BT.601, limited range), width * height * 4 bytes into dstArgb. */
  public static int nativeI420ToArgb(byte[] src, int srcLen, int width, int height, byte[] dstArgb, int unused, boolean flag) {
    int cw = (width + 1) / 2;
    int uOff = width * height;
    int vOff = uOff + cw * ((height + 1) / 2);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = (row / 2) * cw + col / 2;
        int argb = toArgb(src[row * width + col], src[uOff + c], src[vOff + c]);
        int o = (row * width + col) * 4;
        dstArgb[o] = (byte) (argb >> 16);
        dstArgb[o + 1] = (byte) (argb >> 8);
        dstArgb[o + 2] = (byte) argb;
        dstArgb[o + 3] = (byte) 0xFF;
      }
    }
    return 0;
  }

  static int toArgb(byte y, byte u, byte v) {
    int c = (y & 0xFF) - 16;
    int d = (u & 0xFF) - 128;
    int e = (v & 0xFF) - 128;
    int r = clamp((298 * c + 409 * e + 128) >> 8);
    int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
    int b = clamp((298 * c + 516 * d + 128) >> 8);
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  private static int clamp(int x) {
    return x < 0 ? 0 : Math.min(x, 255);
  }
}
