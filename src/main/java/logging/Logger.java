/*
 * Static pass-throughs to android.util.Log, one per level, each passing the tag and message on
 * unchanged; log writes at info level, exactly like info.
 */
package logging;

import android.util.Log;

/**
 * The SDK layer's log calls, written to android.util.Log under the caller's tag.
 */
public final class Logger {

  private Logger() {}

  public static void debug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }
}
