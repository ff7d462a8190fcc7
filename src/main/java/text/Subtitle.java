package text;

import java.util.List;

public interface Subtitle {

  List<Cue> getCues();
}
