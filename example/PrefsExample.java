/*
 * Reads a preference by key, first storing an int under it when a second word is given. The lookup
 * passes a null default for a missing key.
 */
import android.content.Context;

import util.Preferences;

/**
 * `prefs <key>` prints the SDK preference under key; `prefs <key> <int>` stores an int there first.
 */
public final class PrefsExample {

  public static String run(Context context, String rest) {
    String[] parts = rest.trim().split("\\s+");
    if (parts.length > 1) {
      Preferences.putInt(parts[0], Integer.parseInt(parts[1]));
    }
    return parts[0] + "=" + Preferences.get(parts[0], null);
  }
}
