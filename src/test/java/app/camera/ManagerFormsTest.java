package app.camera;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The compiled function bodies reach the camera and channel their options map names. */
@RunWith(RobolectricTestRunner.class)
public class ManagerFormsTest {

  @Test
  public void optionsChannelReachesTheCamera() throws Exception {
    ModuleHarness harness = new ModuleHarness();
    String uid = "MANAGERFORMS00000001";
    harness.connect(uid);
    Map<String, Object> options = new HashMap<>();
    options.put("deviceId", uid);
    options.put("channel", 1.0);
    // Channel 1 was never started: only the session is connected.
    assertEquals(1, (int) new ConnectionStateQuery().invoke(new Object[] {options}));
    options.put("channel", 0);
    assertEquals(2, (int) new ConnectionStateQuery().invoke(new Object[] {options}));
    new BufferSendCommand().invoke(new Object[] {new int[] {7, 300}, 0, 6000, options});
    harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(6001).equals(e.get("type")) && "Byw=\n".equals(e.get("base64String")));
  }
}
