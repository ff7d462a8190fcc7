/*
 * Tests of the connection life cycle: licence refusal, the per-channel connection state as a
 * camera connects and disconnects, and the events sent when a connect fails.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraLifecycleTest {

  private final ModuleHarness harness = new ModuleHarness();

  @Test
  public void licenceIsRefusedWithItsCode() throws Exception {
    try {
      harness.call("initIOTC", "[\"key\", \"app\"]").get(5, TimeUnit.SECONDS);
      throw new AssertionError("initIOTC resolved");
    } catch (ExecutionException e) {
      // The rejection carries the refusal code as text.
      assertEquals("-1", e.getCause().getMessage());
    }
  }

  @Test
  public void connectedChannelThenDisconnect() throws Exception {
    String uid = "LIFECYCLE00000000001";
    harness.connect(uid);
    String options = "[{\"deviceId\": \"" + uid + "\"}]";
    // 2 means the channel is connected; stopping the channel leaves only the session, giving 1,
    // and disconnecting gives 0.
    assertEquals(2, harness.result("getConnectionStateOfChannel", options));
    assertEquals(2, ((java.util.Map<?, ?>) harness.result("getCameraData", "[\"" + uid + "\"]")).get("sessionMode"));
    harness.result("stopChannel", "[\"" + uid + "\", 0]");
    assertEquals(1, harness.result("getConnectionStateOfChannel", options));
    harness.result("disconnectionCamera", "[\"" + uid + "\"]");
    assertEquals(0, harness.result("getConnectionStateOfChannel", options));
  }

  @Test
  public void malformedUidEndsInConnectFailure() throws Exception {
    // A uid that is not well formed still registers; the failure comes from the connect attempt
    // and is reported through events.
    harness.result("initTutkCamera", "[\"bad-uid\"]");
    harness.result("connectionCamera", "[\"bad-uid\", {}]");
    harness.awaitEvent("onConnFailErrCode", e -> "bad-uid".equals(e.get("deviceId")) && Integer.valueOf(-19).equals(e.get("connFailErrCode")));
    // CameraConnectThread maps -19 to session status 12.
    harness.awaitEvent("onSessionStatus", e -> "bad-uid".equals(e.get("deviceId")) && Integer.valueOf(12).equals(e.get("status")));
    // Checking that the function is registered means the 0 below is the state of a camera that
    // never connected, not a missing function.
    assertTrue(harness.definition.getFunctions().containsKey("getConnectionStateOfChannel"));
    assertEquals(0, harness.result("getConnectionStateOfChannel", "[{\"deviceId\": \"bad-uid\"}]"));
  }
}
