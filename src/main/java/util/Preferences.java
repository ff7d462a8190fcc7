/*
 * Settings live only in an in-memory ConcurrentHashMap shared by the whole process, so nothing
 * outlives the process and concurrent callers need no extra locking.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide store of the SDK's int settings, such as the security mode kept per device and
 * channel.
 */
public final class Preferences {

  private static final Map<String, Object> values = new ConcurrentHashMap<>();

  private Preferences() {}

  /**
   * A missing key gives the default; because the map holds no nulls, a null key or value throws.
   */
  public static Object get(String key, Object defaultValue) {
    Object value = values.get(key);
    return value != null ? value : defaultValue;
  }

  public static void put(String key, Object value) {
    values.put(key, value);
  }

  public static void putInt(String key, int value) {
    values.put(key, value);
  }
}
