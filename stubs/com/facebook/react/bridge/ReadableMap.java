// Stand-in for React Native's bridge type ReadableMap (a JS object passed to a native method), backed by a plain Map.
package com.facebook.react.bridge;

import java.util.Map;

/**
 * React Native's ReadableMap is an interface, not a class backed by a Map.
 */
public class ReadableMap {

  private final Map<String, Object> values;

  public ReadableMap(Map<String, Object> values) {
    this.values = values;
  }

  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  public String getString(String name) {
    return (String) values.get(name);
  }
}
