/*
 * Feeds PgsSubtitleDecoder a hand-built display set of palette, plane and object segments and
 * checks the cue it builds: position, size and decoded pixels. One test deflates the set first and
 * expects the decoder to inflate zlib input; the other cuts the set short and expects no cue at
 * all.
 */
package pgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.media3.common.text.Cue;

@RunWith(RobolectricTestRunner.class)
public class PgsSubtitleDecoderTest {

  private static final int[] DISPLAY_SET = {
      // palette: 1 = Y 235 (0xFFEBEBEB), 2 = Y 16 (0xFF101010)
      0x14, 0, 12, 0, 0, 1, 235, 128, 128, 255, 2, 16, 128, 128, 255,
      // 1920x1080 plane, bitmap at 960,900
      0x16, 0, 19, 0x07, 0x80, 0x04, 0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0xC0, 0x03, 0x84,
      // 4x2 object: 1, run 3 x 2, end of line, 2 transparent (long form), 1, 1
      0x15, 0, 22, 0, 1, 0, 0x80, 0, 0, 15, 0, 4, 0, 2, 1, 0, 0x83, 2, 0, 0, 0, 0x40, 2, 1, 1,
      0x80, 0, 0};

  /**
   * Copies the first length values as bytes, so a shorter length gives a set that ends partway
   * through a segment.
   */
  private static byte[] displaySet(int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) DISPLAY_SET[i];
    }
    return bytes;
  }

  @Test
  public void decodesZlibCompressedDisplaySet() throws Exception {
    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
      out.write(displaySet(DISPLAY_SET.length));
    }
    byte[] data = zlib.toByteArray();
    PgsSubtitleDecoder decoder = new PgsSubtitleDecoder();
    List<Cue> cues = decoder.decode(data, data.length, false).getCues(0);
    decoder.release();

    assertEquals(1, cues.size());
    Cue cue = cues.get(0);
    // The bitmap position 960,900 on the 1920x1080 plane gives 0.5 and 900/1080, and the 4x2
    // object gives a size of 4/1920 and a height of 2/1080.
    assertEquals(0.5f, cue.position, 1e-6f);
    assertEquals(900f / 1080, cue.line, 1e-6f);
    assertEquals(4f / 1920, cue.size, 1e-6f);
    assertEquals(2f / 1080, cue.bitmapHeight, 1e-6f);
    int[] pixels = new int[8];
    cue.bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 2);
    int l = 0xFFEBEBEB;
    int d = 0xFF101010;
    // Row one is colour 1 followed by three of colour 2. Row two is two transparent pixels (0)
    // followed by two of colour 1, as the object comment lists.
    assertArrayEquals(new int[] {l, d, d, d, 0, 0, l, l}, pixels);
  }

  @Test
  public void segmentCutShortGivesNoCue() {
    PgsSubtitleDecoder decoder = new PgsSubtitleDecoder();
    // Palette (3 + 12 bytes) and plane (3 + 22 bytes... 3 + 19 bytes) take 37 bytes, so 40 bytes
    // end just after the object segment's type and length, with its body missing.
    assertTrue(decoder.decode(displaySet(40), 40, false).getCues(0).isEmpty());
    decoder.release();
  }
}
