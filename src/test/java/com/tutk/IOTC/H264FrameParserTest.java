/*
 * Checks that nalLengthCheck widens 3-byte start codes to 4 bytes in a frame that carries
 * parameter sets, reads only up to the given length, and hands a frame without parameter sets back
 * as the very same array.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H264FrameParserTest {

  private static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  @Test
  public void keyFrameInAReusedBufferGetsFourByteStartCodesUpToItsLength() {
    // SPS, PPS and IDR with 3-byte start codes, then bytes left over from a longer frame
    byte[] buffer = new byte[40];
    // The 0x55 filler after the frame must not show up in the result, so the parser has to stop at
    // the given length, not the buffer's.
    Arrays.fill(buffer, (byte) 0x55);
    byte[] frame = bytes(0, 0, 1, 0x67, 0x42, 0, 0x1e, 0xab, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80, 0, 0, 1, 0x65, 0x88, 0x84, 0x21);
    System.arraycopy(frame, 0, buffer, 0, frame.length);
    // Each of the three start codes gains one zero byte, so 22 input bytes give 25.
    assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0xab, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80, 0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21),
        new H264FrameParser().nalLengthCheck(buffer, frame.length));
  }

  @Test
  public void aFrameWithoutParameterSetsPassesAsItIs() {
    byte[] pFrame = bytes(0, 0, 1, 0x41, 0x9a, 0x02, 0x03, 0x04, 0x05);
    // assertSame, not an equality check: the input array itself must come back, with no copy.
    assertSame(pFrame, new H264FrameParser().nalLengthCheck(pFrame, pFrame.length));
  }
}
