package pgs;

import java.util.List;

import text.Cue;
import text.Subtitle;

public final class PgsSubtitle implements Subtitle {

  private final List<Cue> cues;

  public PgsSubtitle(List<Cue> cues) {
    this.cues = cues;
  }

  @Override
  public List<Cue> getCues() {
    return cues;
  }
}
