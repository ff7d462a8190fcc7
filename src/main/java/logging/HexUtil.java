/*
 * Turns a byte array into lower-case hex text, two digits per byte with the high nibble first; an
 * empty array gives an empty string.
 */
package logging;

public final class HexUtil {

  private HexUtil() {}

  /** Lower-case hex digits, two a byte: {0xFF, 0xD8} gives "ffd8". */
  public static String toHexString(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data) {
      sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }
}
