/*
 * Keyed option lookup: a raw getValue, the key collection and containsKey, plus typed getters that
 * each take the default to hand back; implementations decide how values are stored and read.
 */
package options;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Named option values read with a default for a missing key or a value of another type.
 */
public interface OptionsSource {

  Object getValue(String key);

  boolean getBoolean(String key, boolean defaultValue);

  List getList(String key, List defaultValue);

  Map getMap(String key, Map defaultValue);

  Collection keys();

  int getInt(String key, int defaultValue);

  String getString(String key, String defaultValue);

  boolean containsKey(String key);
}
