import android.content.Context;
import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import pgs.PgsSubtitleDecoder;
import text.Cue;

/** {@code pgs <path>}: decodes a PGS sample file and describes each cue. */
public class PgsExample {

  public static String run(Context context, String rest) throws Exception {
    List<Cue> cues = new PgsSubtitleDecoder().decode(Files.readAllBytes(Paths.get(rest.trim()))).getCues();
    if (cues.isEmpty()) {
      return "no cues";
    }
    StringBuilder out = new StringBuilder();
    for (Cue cue : cues) {
      Bitmap bitmap = cue.bitmap;
      out.append(out.length() == 0 ? "" : "; ")
          .append(String.format("position=%.4f line=%.4f size=%.4f bitmapHeight=%.4f bitmap=%dx%d pixels=",
              cue.position, cue.line, cue.size, cue.bitmapHeight, bitmap.getWidth(), bitmap.getHeight()));
      int count = Math.min(8, bitmap.getWidth() * bitmap.getHeight());
      for (int i = 0; i < count; i++) {
        out.append(i == 0 ? "" : ",")
            .append(String.format("%08X", bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth())));
      }
    }
    return out.toString();
  }
}
