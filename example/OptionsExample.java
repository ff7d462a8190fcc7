/*
 * Builds a MapOptions from a JSON object and prints what every typed getter returns, for each key
 * plus one absent key. toJava first converts the JSON tree into plain maps, lists and values, so
 * MapOptions sees ordinary Java types.
 */
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import options.MapOptions;

/**
 * {@code options <json object>}: every getter of MapOptions for each key, then for a missing key.
 * The defaults asked for are false, -1, "-", null.
 */
public class OptionsExample {

  public static String run(Context context, String rest) throws Exception {
    MapOptions options = new MapOptions((Map) toJava(new JSONObject(rest)));
    // Copied into a list so the absent key "missing" can be added to exercise the defaults.
    List<Object> keys = new ArrayList<>(options.keys());
    keys.add("missing");
    StringBuilder out = new StringBuilder("keys=" + options.keys());
    for (Object key : keys) {
      String k = (String) key;
      out.append("; ").append(k).append(": contains=").append(options.containsKey(k))
          .append(" value=").append(options.getValue(k))
          .append(" boolean=").append(options.getBoolean(k, false))
          .append(" int=").append(options.getInt(k, -1))
          .append(" string=").append(options.getString(k, "-"))
          .append(" list=").append(options.getList(k, null))
          .append(" map=").append(options.getMap(k, null));
    }
    return out.toString();
  }

  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> it = object.keys(); it.hasNext(); ) {
        String key = it.next();
        // Nested objects and arrays are converted recursively. A LinkedHashMap keeps the keys in
        // the order they were iterated.
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toJava(array.get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes a real null; numbers, strings and booleans pass through unchanged.
    return json == JSONObject.NULL ? null : json;
  }
}
