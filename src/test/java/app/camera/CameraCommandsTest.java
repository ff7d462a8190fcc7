/*
 * Tests of IO control commands sent through the module. The device answers each request with its
 * type plus one, and some replies change the channel's audio settings or Preferences values.
 * Commands sent before a connection wait in the channel's queue until they are sent or cleared.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.tutk.IOTC.Camera;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class CameraCommandsTest {

  private final ModuleHarness harness = new ModuleHarness();

  @Test
  public void orderBytesComeBackInTheReply() throws Exception {
    String uid = "COMMANDS000000000001";
    harness.connect(uid);
    // The payload value 255 comes back as the signed byte -1.
    harness.result("sendOrder", "[[1, 2, 255], 0, 9000, {\"deviceId\": \"" + uid + "\"}]");
    String base64 = (String) harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(9001).equals(e.get("type"))).get("base64String");
    assertArrayEquals(new byte[] {1, 2, -1}, Base64.decode(base64, Base64.DEFAULT));
    // The same reply also arrives as an event keyed by ioType and data, with data equal to 3 here.
    harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(9001).equals(e.get("ioType")) && Integer.valueOf(3).equals(e.get("data")));
  }

  @Test
  public void deviceRepliesUpdateChannelAndPreferences() throws Exception {
    String uid = "COMMANDS000000000002";
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.connect(uid);
    // 810 -> 811: channel 0, format 140, sample index 3, 16-bit, mono, avservchannel 1
    harness.result("sendOrder", "[[0, 0, 0, 0, 140, 0, 0, 0, 3, 1, 0, 1], 0, 810, " + options + "]");
    harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(811).equals(e.get("type")));
    // The 811 reply sets the channel's input codec to the format it carries.
    assertEquals(140, ((java.util.Map<?, ?>) harness.result("getAudioInputCodecId", "[" + options + "]")).get("audioInputCodecId"));
    // The key joins the mode prefix, the uid and channel 0 as text; it is set to 1 first so the
    // reply's change to 2 can be seen.
    String key = Camera.SP_SECURITY_MODE + uid + 0;
    Preferences.putInt(key, 1);
    harness.result("sendOrder", "[[], 0, 32769, " + options + "]");
    harness.awaitEvent("onReceiveIOCtrl", e -> Integer.valueOf(32770).equals(e.get("type")));
    assertEquals(2, Preferences.get(key, 0));
  }

  @Test
  public void malformedBase64RejectsAndQueuedCommandsAreDropped() throws Exception {
    String uid = "COMMANDS000000000003";
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.result("initTutkCamera", "[\"" + uid + "\"]");
    // Not connected: the channel's commands wait in its queue.
    harness.result("startChannel", "[\"" + uid + "\", 0]");
    try {
      // A rejection's code becomes the cause's message, so the code here is the exception's simple
      // name.
      harness.call("sendBase64Order", "[\"@@not base64@@\", 4000, " + options + "]").get(5, TimeUnit.SECONDS);
      throw new AssertionError("resolved");
    } catch (ExecutionException e) {
      assertEquals("IllegalArgumentException", e.getCause().getMessage());
    }
    // Both later commands are queued, so a queue size of 2 also shows that the malformed one added
    // nothing.
    harness.result("sendOrder", "[[9], 0, 5000, " + options + "]");
    harness.result("sendBase64Order", "[\"AQID\", 4000, " + options + "]");
    Camera camera = CameraManager.getInstance().getCamera(uid);
    assertEquals(2, camera.getmAVChannels().get(0).getIOCtrlQueue().size());
    // removeAllCmd drops every command that has not been sent yet.
    harness.result("removeAllCmd", "[" + options + "]");
    assertEquals(0, camera.getmAVChannels().get(0).getIOCtrlQueue().size());
  }
}
