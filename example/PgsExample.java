/*
 * Decodes a whole PGS file as one input sample and prints each resulting cue's layout fields and
 * first pixels. The data goes into a single input buffer, and the decoder is polled until an
 * output appears. The cues at time 0 are read before both buffers and the decoder are released.
 */
import android.content.Context;
import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.SubtitleInputBuffer;
import androidx.media3.extractor.text.SubtitleOutputBuffer;

import pgs.PgsSubtitleDecoder;

/** {@code pgs <path>}: decodes a PGS sample file and describes each cue. */
public class PgsExample {

  public static String run(Context context, String rest) throws Exception {
    byte[] data = Files.readAllBytes(Paths.get(rest.trim()));
    PgsSubtitleDecoder decoder = new PgsSubtitleDecoder();
    SubtitleInputBuffer input = decoder.dequeueInputBuffer();
    input.ensureSpaceForWrite(data.length);
    input.data.put(data);
    // flip sets the limit to the bytes just written and rewinds, so the decoder reads exactly the
    // file.
    input.flip();
    decoder.queueInputBuffer(input);
    SubtitleOutputBuffer output;
    // Decoding happens off this thread, so this polls every millisecond until an output is ready.
    while ((output = decoder.dequeueOutputBuffer()) == null) {
      Thread.sleep(1);
    }
    List<Cue> cues = output.getCues(0);
    output.release();
    decoder.release();
    if (cues.isEmpty()) {
      return "no cues";
    }
    StringBuilder out = new StringBuilder();
    for (Cue cue : cues) {
      Bitmap bitmap = cue.bitmap;
      out.append(out.length() == 0 ? "" : "; ")
          .append(String.format("position=%.4f line=%.4f size=%.4f bitmapHeight=%.4f bitmap=%dx%d pixels=",
              cue.position, cue.line, cue.size, cue.bitmapHeight, bitmap.getWidth(), bitmap.getHeight()));
      // Takes at most eight pixels in row order, printed as ARGB hex. For a 3-pixel-wide bitmap
      // they are (0,0), (1,0), (2,0), (0,1) and so on.
      int count = Math.min(8, bitmap.getWidth() * bitmap.getHeight());
      for (int i = 0; i < count; i++) {
        out.append(i == 0 ? "" : ",")
            .append(String.format("%08X", bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth())));
      }
    }
    return out.toString();
  }
}
