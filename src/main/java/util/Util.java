package util;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class Util {

  private Util() {}

  /**
   * Inflates the bytes left in {@code input} into {@code output}, which then reads the result from
   * 0 to its limit. Returns false, leaving {@code output} as it was, when the input is empty, not
   * valid zlib data or ends before the stream does. The inflater is reset afterwards either way.
   */
  public static boolean maybeInflate(ParsableByteArray input, ParsableByteArray output,
      Inflater inflater) {
    if (input.bytesLeft() <= 0) {
      return false;
    }
    inflater.setInput(input.getData(), input.getPosition(), input.bytesLeft());
    byte[] result = new byte[input.bytesLeft() * 2];
    int size = 0;
    try {
      while (!inflater.finished()) {
        if (size == result.length) {
          result = Arrays.copyOf(result, result.length * 2);
        }
        int count = inflater.inflate(result, size, result.length - size);
        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          return false;
        }
        size += count;
      }
    } catch (DataFormatException e) {
      return false;
    } finally {
      inflater.reset();
    }
    output.reset(result, size);
    return true;
  }

  public static int constrainValue(int value, int min, int max) {
    return Math.max(min, Math.min(value, max));
  }
}
