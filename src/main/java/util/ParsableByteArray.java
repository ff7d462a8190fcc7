package util;

/**
 * A byte array read from a position up to a limit, with big-endian unsigned reads.
 */
public final class ParsableByteArray {

  private byte[] data;
  private int position;
  private int limit;

  public ParsableByteArray() {
    data = new byte[0];
  }

  /**
   * Grows the array to at least {@code limit} bytes (old contents are not kept) and reads from 0.
   */
  public void reset(int limit) {
    if (data.length < limit) {
      data = new byte[limit];
    }
    this.limit = limit;
    position = 0;
  }

  /**
   * Reads {@code data} itself, not a copy, up to {@code limit}.
   */
  public void reset(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    position = 0;
  }

  public byte[] getData() {
    return data;
  }

  public int limit() {
    return limit;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int bytesLeft() {
    return limit - position;
  }

  public void skipBytes(int count) {
    position += count;
  }

  public void readBytes(byte[] buffer, int offset, int length) {
    System.arraycopy(data, position, buffer, offset, length);
    position += length;
  }

  public int peekUnsignedByte() {
    return data[position] & 0xFF;
  }

  public int readUnsignedByte() {
    return data[position++] & 0xFF;
  }

  public int readUnsignedShort() {
    return readUnsignedByte() << 8 | readUnsignedByte();
  }

  public int readUnsignedInt24() {
    return readUnsignedShort() << 8 | readUnsignedByte();
  }
}
