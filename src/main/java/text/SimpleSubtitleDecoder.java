package text;

/**
 * Decodes one whole sample at a time into a {@link Subtitle}.
 */
public abstract class SimpleSubtitleDecoder {

  private final String name;

  protected SimpleSubtitleDecoder(String name) {
    this.name = name;
  }

  public final Subtitle decode(byte[] data) {
    return decode(data, data.length, false);
  }

  /**
   * Decodes the first {@code size} bytes of {@code data}; {@link #decode(byte[])} passes false.
   */
  protected abstract Subtitle decode(byte[] data, int size, boolean outputIntermediate);
}
