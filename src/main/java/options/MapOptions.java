/*
 * Serves option values from a Map. Typed getters return the stored value when it has the expected
 * type, and the given default when the key is missing or holds another type. getInt accepts any
 * Number and narrows it, so 2.7 gives 2 and a Long beyond the int range wraps. The no-argument
 * constructor starts empty; the Map constructor keeps the given map itself, so later changes to
 * that map show through.
 */
package options;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapOptions implements OptionsSource {
  
  public MapOptions() {
    values = new HashMap();
  }
  
  @Override
  public Object getValue(String key) {
    return values.get(key);
  }
  
  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = values.get(key);
    if(!(value instanceof Boolean)) return defaultValue;
    return ((Boolean)value).booleanValue();
  }
  
  @Override
  public List getList(String key, List defaultValue) {
    Object value = values.get(key);
    if(!(value instanceof List)) return defaultValue;
    return (List)value;
  }
  
  @Override
  public Map getMap(String key, Map defaultValue) {
    Object value = values.get(key);
    if(!(value instanceof Map)) return defaultValue;
    return (Map)value;
  }
  
  @Override
  public Collection keys() {
    // This is a live key-set view of the same map.
    return values.keySet();
  }
  
  @Override
  public int getInt(String key, int defaultValue) {
    Object value = values.get(key);
    if(!(value instanceof Number)) return defaultValue;
    return ((Number)value).intValue();
  }
  
  @Override
  public String getString(String key, String defaultValue) {
    Object value = values.get(key);
    if(!(value instanceof String)) return defaultValue;
    return (String)value;
  }
  
  @Override
  public boolean containsKey(String key) {
    return values.containsKey(key);
  }
  
  public MapOptions(Map values) {
    this.values = values;
  }
  
  private Map values;
}
