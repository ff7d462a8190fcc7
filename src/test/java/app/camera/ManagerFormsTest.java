/*
 * Calls the compiled function classes directly, outside the module's dispatch, to check how they
 * read an options map and settle a promise.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import expo.modules.kotlin.Promise;
import expo.modules.kotlin.exception.CodedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
    // A channel given as a Double must still select channel 1.
    options.put("channel", 1.0);
    // Channel 1 was never started: only the session is connected.
    assertEquals(1, (int) new ConnectionStateQuery().invoke(new Object[] {options}));
    options.put("channel", 0);
    assertEquals(2, (int) new ConnectionStateQuery().invoke(new Object[] {options}));
    // The int array is the payload; the reply to type 6000 arrives as 6001 with the expected
    // base64 text.
    new BufferSendCommand().invoke(new Object[] {new int[] {7, 300}, 0, 6000, options});
    harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(6001).equals(e.get("type")) && "Byw=\n".equals(e.get("base64String")));
  }

  @Test
  public void promiseFormsReadTheirArgumentsAndSettleThePromise() throws Exception {
    String uid = "MANAGERFORMS00000002";
    // The harness is used only to connect; the forms below are called without it.
    new ModuleHarness().connect(uid);
    Map<String, Object> options = new HashMap<>();
    options.put("deviceId", uid);
    List<Object> resolved = new ArrayList<>();
    // Any rejection throws with its code and fails the test, and resolved values are kept in call
    // order.
    Promise promise = new Promise() {
      @Override public void resolve(Object value) {
        resolved.add(value);
      }

      @Override public void reject(String code, String message, Throwable cause) {
        throw new AssertionError(code);
      }

      @Override public void reject(CodedException exception) {
        throw new AssertionError(exception.getCode());
      }
    };
    // The three forms resolve in turn with the input codec id, the session mode map, and null from
    // the disconnect.
    new AudioInputCodecPromise().invoke(new Object[] {options}, promise);
    SessionModeSender.INSTANCE.invoke(new Object[] {uid}, promise);
    CameraDisconnectHandler.INSTANCE.invoke(new Object[] {uid}, promise);
    assertEquals(Arrays.asList(138, Collections.singletonMap("sessionMode", 2), null), resolved);
    // After the disconnect the channel state is 0.
    assertEquals(0, (int) new ConnectionStateQuery().invoke(new Object[] {options}));
  }
}
