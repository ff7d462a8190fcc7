/*
 * Turns one PGS sample into bitmap cues. decode inflates a zlib-wrapped sample if needed, then
 * walks it as segments, each with a 1-byte type and a 2-byte length. Palette, object-info and
 * object-data segments fill a single PgsFrameBuilder, and a type 0x80 segment turns the builder's
 * state into a Cue and clears it. The builder is also reset at the start of every decode, so no
 * state carries over between samples. Cues come out in segment order, in an unmodifiable list
 * inside a PgsSubtitle.
 */
package pgs;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.SimpleSubtitleDecoder;
import androidx.media3.extractor.text.Subtitle;

/**
 * A {@link SimpleSubtitleDecoder} for PGS subtitles.
 */
public final class PgsSubtitleDecoder extends SimpleSubtitleDecoder {

  /**
   * Reused for every sample. After a successful inflation it points at decodedBuffer's bytes
   * instead of the input array.
   */
  private final ParsableByteArray sourceBuffer;
  private final ParsableByteArray decodedBuffer;
  private final PgsFrameBuilder frameBuilder;

  /**
   * Created on the first compressed sample and reused after that.
   */
  private Inflater inflater;

  public PgsSubtitleDecoder() {
    super("PgsDecoder");

    sourceBuffer = new ParsableByteArray();
    decodedBuffer = new ParsableByteArray();
    frameBuilder = new PgsFrameBuilder();
  }

  private void inflateSegment(ParsableByteArray buffer) {
    // A first byte of 0x78 marks a zlib-compressed segment
    if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 0x78) {
      if (inflater == null) {
        inflater = new Inflater();
      }
      // If inflation fails, the buffer keeps the original bytes and is parsed as uncompressed;
      // peekUnsignedByte did not move the position.
      if (Util.maybeInflate(buffer, decodedBuffer, inflater)) {
        buffer.reset(decodedBuffer.getData(), decodedBuffer.limit());
      }
    }
  }

  @Override
  protected Subtitle decode(byte[] data, int size, boolean outputIntermediate) {
    sourceBuffer.reset(data, size);

    inflateSegment(sourceBuffer);

    frameBuilder.reset();

    ArrayList<Cue> cues = new ArrayList<>();
    // Three bytes is the size of a segment header, so one or two trailing bytes are dropped.
    while (sourceBuffer.bytesLeft() >= 3) {
      Cue cue = readSegment(sourceBuffer, frameBuilder);
      if (cue != null) {
        cues.add(cue);
      }
    }

    return new PgsSubtitle(Collections.unmodifiableList(cues));
  }

  private static Cue readSegment(ParsableByteArray buffer, PgsFrameBuilder builder) {
    int dataEnd = buffer.limit();
    int type = buffer.readUnsignedByte();
    int segmentLength = buffer.readUnsignedShort();
    // Computed right after the 3-byte header: a header at position 10 with length 20 gives 33.
    int nextSegmentIndex = buffer.getPosition() + segmentLength;

    Cue cue = null;
    // A segment that runs past the data moves the position to the end, which stops the decode loop
    // and discards the partial segment.
    if (nextSegmentIndex > dataEnd) {
      buffer.setPosition(dataEnd);
      return null;
    }

    // Unknown types match no case and are skipped by the setPosition below.
    switch (type) {
      case 0x15:
        builder.appendObjectData(buffer, segmentLength);
        break;
      case 0x16:
        builder.readObjectInfo(buffer, segmentLength);
        break;
      case 0x14:
        builder.readPalette(buffer, segmentLength);
        break;
      case 0x80:
        cue = builder.buildBitmap();
        // The builder is reset after every 0x80 segment, even when buildBitmap returned null, so a
        // broken display set does not leak into the next one.
        builder.reset();
        break;
    }

    // Make sure we skip any left over data after reading the segment. Keep this last!
    buffer.setPosition(nextSegmentIndex);

    return cue;
  }

  private static final class PgsFrameBuilder {

    private final ParsableByteArray dataBuffer;
    /**
     * Holds 256 packed ARGB entries, so any unsigned palette id from 0 to 255 indexes it directly.
     */
    private final int[] colors;

    /**
     * Used by buildBitmap to turn the bitmap's position and size into fractions of the plane.
     */
    private int planeWidth;
    private int planeHeight;
    private int bitmapX;
    private int bitmapY;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Set by readPalette; buildBitmap returns null without it.
     */
    private boolean colorsSet;

    public PgsFrameBuilder() {
      dataBuffer = new ParsableByteArray();
      colors = new int[256];
    }

    public void reset() {
      planeWidth = 0;
      planeHeight = 0;
      bitmapX = 0;
      bitmapY = 0;
      bitmapWidth = 0;
      bitmapHeight = 0;
      // A zero limit makes buildBitmap return null until a sized object-data fragment arrives.
      dataBuffer.reset(0);
      colorsSet = false;
    }

    /**
     * Fragments without the flag append to the buffer sized earlier, so an unflagged fragment that
     * comes before any flagged one copies nothing. Example: dataSize 1004 sizes the buffer to 1000
     * bytes, and a 100-byte flagged segment then copies 100 - 4 - 7 = 89 of them.
     */
    private void appendObjectData(ParsableByteArray buffer, int segmentLength) {
      if (segmentLength < 4) {
        return;
      }

      // skip object id
      buffer.skipBytes(3);
      // the 0x80 flag marks the fragment that carries the object data size and dimensions
      boolean isFragmentedLastInSequence = (buffer.readUnsignedByte() & 0x80) != 0;
      segmentLength -= 4;

      if (isFragmentedLastInSequence) {
        if (segmentLength < 7) {
          return;
        }

        int dataSize = buffer.readUnsignedInt24();
        if (dataSize < 4) {
          // Object data size must at least include the width and height: 2b + 2b.
          return;
        }

        bitmapWidth = buffer.readUnsignedShort();
        bitmapHeight = buffer.readUnsignedShort();

        // -4 for the width and height.
        dataBuffer.reset(dataSize - 4);

        // The 7 covers the 3-byte size plus the two 2-byte dimensions just read.
        segmentLength -= 7;
      }

      int dataBufferPosition = dataBuffer.getPosition();
      int limit = dataBuffer.limit();
      if (dataBufferPosition < limit && segmentLength > 0) {
        // Copies at most what still fits, so bytes beyond the declared size are dropped. The
        // position then advances so the next fragment appends after these bytes.
        int bytesToRead = Math.min(segmentLength, limit - dataBufferPosition);
        buffer.readBytes(dataBuffer.getData(), dataBufferPosition, bytesToRead);
        dataBuffer.setPosition(dataBufferPosition + bytesToRead);
      }
    }

    private void readObjectInfo(ParsableByteArray buffer, int segmentLength) {
      // 19 bytes cover the two plane dimensions, the 11 skipped bytes and the two offsets.
      // Anything after them is skipped by readSegment.
      if (segmentLength < 19) {
        return;
      }

      planeWidth = buffer.readUnsignedShort();
      planeHeight = buffer.readUnsignedShort();

      // skip 11 bytes
      buffer.skipBytes(11);

      bitmapX = buffer.readUnsignedShort();
      bitmapY = buffer.readUnsignedShort();
    }

    private void readPalette(ParsableByteArray buffer, int segmentLength) {
      if (segmentLength % 5 != 2) {
        return; // Length must be 2 + 5n.
      }

      buffer.skipBytes(2);

      // Clearing first makes any id missing from this palette map to 0, a fully transparent pixel.
      Arrays.fill(colors, 0);

      // Each palette entry is 5 bytes: entry id, Y, Cr, Cb and alpha.
      int colorCount = segmentLength / 5;
      // Integer division drops the 2-byte prefix: a length of 22 gives 4 entries.
      for (int i = 0; i < colorCount; i++) {
        int index = buffer.readUnsignedByte();
        // Use ITU-R BT.601 when converting from YCbCr to RGB.
        int y = buffer.readUnsignedByte();
        int cr = buffer.readUnsignedByte();
        int cb = buffer.readUnsignedByte();
        int a = buffer.readUnsignedByte();

        double yPrim = y;
        double crPrim = cr - 128;
        double cbPrim = cb - 128;

        // Packs alpha into the top byte with clamped red, green and blue below it. For example, y
        // 235 with cr and cb both 128 gives red, green and blue all 235.
        colors[index] =
            Util.constrainValue((int) (yPrim + (1.402 * crPrim)), 0, 255) << 16
                | Util.constrainValue((int) (yPrim - (0.34414 * cbPrim) - (0.71414 * crPrim)), 0, 255) << 8
                | Util.constrainValue((int) (yPrim + (1.772 * cbPrim)), 0, 255)
                | a << 24;
      }

      colorsSet = true;
    }

    public Cue buildBitmap() {
      // A dataBuffer position equal to its limit means every declared data byte has arrived, so a
      // partly filled object yields no cue.
      if (
        planeWidth == 0 ||
          planeHeight == 0 ||
          bitmapWidth == 0 ||
          bitmapHeight == 0 ||
          dataBuffer.limit() == 0 ||
          dataBuffer.getPosition() != dataBuffer.limit() ||
          !colorsSet
      ) {
        return null;
      }

      // Computed as a long so that, for example, 65535 by 65535 pixels is caught instead of
      // overflowing int.
      long pixelCount = (long) bitmapWidth * bitmapHeight;
      if (pixelCount > Integer.MAX_VALUE) {
        return null;
      }

      // Rewinds the filled buffer so the encoded pixels are read from the start.
      dataBuffer.setPosition(0);

      int[] argbResult = new int[(int) pixelCount];
      int argbResultIndex = 0;

      // Run-length encoded pixels: a non-zero byte is a single palette index, a zero byte starts a run.
      int b;
      int rleByteOne;
      int runColor;

      // Stops when the bitmap is full or the data runs out; pixels never written stay 0 and so are
      // transparent.
      while (argbResultIndex < argbResult.length && dataBuffer.bytesLeft() > 0) {
        b = dataBuffer.readUnsignedByte();

        if (b != 0) {
          argbResult[argbResultIndex++] = colors[b];
          continue;
        }

        if (dataBuffer.bytesLeft() == 0) {
          break;
        }
        rleByteOne = dataBuffer.readUnsignedByte();
        if (rleByteOne == 0) {
          continue; // nothing to fill
        }

        // Counts the bytes the flags still need, so a truncated run ends decoding instead of
        // reading past the data. For 0xC5 both flags are set: two more bytes follow, the length is
        // (5 << 8) | next byte, and then comes a palette index.
        int extraBytes = ((rleByteOne & 0x40) != 0 ? 1 : 0) + ((rleByteOne & 0x80) != 0 ? 1 : 0);
        if (dataBuffer.bytesLeft() < extraBytes) {
          break;
        }

        // 0x40: the run length spans the low 6 bits and the next byte
        // 0x80: a palette index follows, otherwise the run is transparent
        int runLength = (rleByteOne & 0x40) == 0
            ? (rleByteOne & 0x3f) : ((rleByteOne & 0x3f) << 8) | dataBuffer.readUnsignedByte();

        // Clamped so an overlong run cannot write past the last pixel.
        runLength = Math.min(runLength, argbResult.length - argbResultIndex);

        runColor = (rleByteOne & 0x80) == 0 ? 0 : colors[dataBuffer.readUnsignedByte()];
        // The += inside the call advances the index by the run length after the fill range has
        // been taken.
        Arrays.fill(argbResult, argbResultIndex, argbResultIndex += runLength, runColor);
      }

      Bitmap bitmap = Bitmap.createBitmap(argbResult, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

      // Position, line and size are fractions of the plane. For example, bitmapX 480 on a
      // 1920-wide plane gives 0.25, and the start anchors make that point the cue's top-left
      // corner.
      return new Cue.Builder()
        .setBitmap(bitmap)
        .setPosition((float) bitmapX / planeWidth)
        .setPositionAnchor(0)
        .setLine((float) bitmapY / planeHeight, 0)
        .setLineAnchor(0)
        .setSize((float) bitmapWidth / planeWidth)
        .setBitmapHeight((float) bitmapHeight / planeHeight).build();
    }
  }
}
