/*
 * Checks MapOptions' typed getters: a value of the requested type comes back, and a value of
 * another type or a missing key gives the supplied default.
 */
package options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MapOptionsTest {

  @Test
  public void gettersReturnMatchingValuesElseDefault() {
    Map<String, Object> map = new HashMap<>();
    map.put("name", "cam");
    map.put("rate", 2.9);
    map.put("audio", true);
    map.put("ids", List.of(1));
    map.put("size", Map.of("w", 640));
    MapOptions options = new MapOptions(map);

    assertEquals("cam", options.getString("name", "-"));
    // The double 2.9 read as an int gives 2, so the value is expected to be truncated, not
    // rounded.
    assertEquals(2, options.getInt("rate", -1));
    assertTrue(options.getBoolean("audio", false));
    assertEquals(List.of(1), options.getList("ids", null));
    assertEquals(Map.of("w", 640), options.getMap("size", null));

    assertEquals("-", options.getString("rate", "-"));
    assertEquals(-1, options.getInt("name", -1));
    // This true is the default coming back, because name holds a String.
    assertTrue(options.getBoolean("name", true));
    assertNull(options.getList("size", null));
    assertNull(options.getMap("ids", null));
    assertEquals(-1, options.getInt("missing", -1));
    assertFalse(options.containsKey("missing"));
  }
}
