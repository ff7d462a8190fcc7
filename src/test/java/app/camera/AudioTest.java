/*
 * Robolectric tests of the module's audio paths: listening plays device audio through an
 * AudioTrack, talking sends microphone captures to the device, and capture gain and headset
 * routing are applied. Each test connects a camera under its own uid through ModuleHarness, drives
 * module functions by name, and then watches the shadow audio classes or the AVAPIs counters.
 * After every test the harness disconnects the cameras it connected, so audio threads stop.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVChannel;
import com.tutk.IOTC.AudioSendThread;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

  private final ModuleHarness harness = new ModuleHarness();

  @After
  public void disconnect() throws Exception {
    harness.disconnectAll();
  }

  /**
   * Polls the condition every 20 ms and fails after 5 s, because the work happens on the module's
   * own threads.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  @Test
  public void listenPlaysDecodedAudioOnThePlaySourceAndReleasesTheTrack() throws Exception {
    String uid = "AUDIO000000000000001";
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.connect(uid);
    List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    List<Integer> sizes = new CopyOnWriteArrayList<>();
    // Records every buffer written to any AudioTrack, so entry 0 is the first decoded write.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      tracks.add(track);
      sizes.add(data.length);
    });
    harness.result("setSoundToPhonePlaySource", "[" + AudioManager.STREAM_MUSIC + "]");
    harness.result("startSoundToPhone", "[true, " + options + "]");
    // Waiting for three writes shows that playback continues instead of stopping after one buffer.
    await(() -> sizes.size() >= 3);
    // 40 ms of G.711 (320 bytes) decodes to 640 bytes of 16-bit PCM
    assertEquals(640, (int) sizes.get(0));
    // The play source set earlier becomes the track's volume stream.
    assertEquals(AudioManager.STREAM_MUSIC, tracks.get(0).getAudioAttributes().getVolumeControlStream());
    assertEquals(138, ((Map<?, ?>) harness.result("getAudioOutputCodecId", "[" + options + "]")).get("audioOutputCodecId"));
    harness.result("stopSoundToPhone", "[" + options + "]");
    // Stopping must release the track, which leaves it uninitialised.
    await(() -> tracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
  }

  @Test
  public void talkSendsTheMicrophoneInTheSpeakFormatFromTheCaptureSource() throws Exception {
    String uid = "AUDIO000000000000002";
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.connect(uid);
    // Each read takes 40 ms and fills the whole buffer, pacing capture like a live microphone; at
    // 8000 Hz and 16 bits, 640 bytes is 320 samples of one channel, which is 40 ms.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(40);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return size;
      }
    });
    // The trailing 1.0 is the capture gain, the same argument micGainClipsLoudSamples sets to 2.0.
    harness.result("setSoundToDeviceCaptureSource", "[" + MediaRecorder.AudioSource.MIC + ", 1.0]");
    harness.result("setAudioSpeakFormats", "[0, 140, 8000, 16, " + options + "]");
    assertEquals(140, ((Map<?, ?>) harness.result("getAudioInputCodecId", "[" + options + "]")).get("audioInputCodecId"));
    // The counters are read before talk starts, so frames sent earlier stay out of the comparison.
    int frames = AVAPIs.receivedAudioFrames();
    int bytes = AVAPIs.receivedAudioBytes();
    harness.result("startSoundToDevice", "[false, " + options + "]");
    await(() -> AVAPIs.receivedAudioFrames() >= frames + 3);
    Camera camera = CameraManager.getInstance().getCamera(uid);
    assertEquals(MediaRecorder.AudioSource.MIC, camera.getAudioRecord().getAudioSource());
    harness.result("stopSoundToDevice", "[" + options + "]");
    // The record is released when talk stops; the byte totals are compared only after this, so
    // every sent frame is counted.
    await(() -> camera.getAudioRecord() == null);
    // codec 140 sends each 640-byte capture as it is
    assertEquals(640 * (AVAPIs.receivedAudioFrames() - frames), AVAPIs.receivedAudioBytes() - bytes);
  }

  @Test
  public void talkStoppedRightAfterItStartsEnds() throws Exception {
    String uid = "AUDIO000000000000003";
    harness.connect(uid);
    Camera camera = CameraManager.getInstance().getCamera(uid);
    // Unmuting gives channel 0 a send thread, and the stop follows at once, before that thread has
    // run long; it must still end within 5 s.
    camera.setSoundToDeviceMute(false);
    AudioSendThread talk = camera.getmAVChannels().get(0).threadSendAudio;
    camera.stopSoundToDevice(Camera.DEFAULT_AV_CHANNEL);
    talk.join(5000);
    assertFalse(talk.isAlive());
  }

  @Test
  public void talkInACodecWithoutEncoderFreesTheChannelItTook() throws Exception {
    String uid = "AUDIO000000000000004";
    String options = "{\"deviceId\": \"" + uid + "\"}";
    harness.connect(uid);
    // Speak format 139 is one talk has no encoder for, so the send thread ends by itself after
    // taking a channel.
    harness.result("setAudioSpeakFormats", "[0, 139, 8000, 16, " + options + "]");
    harness.result("startSoundToDevice", "[false, " + options + "]");
    Camera camera = CameraManager.getInstance().getCamera(uid);
    // Joining waits for that thread to end before the free channel is checked.
    camera.getmAVChannels().get(0).threadSendAudio.join(5000);
    // the talk's free channel (the first, 1) is free again
    assertEquals(1, IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getSid()));
  }

  @Test
  public void micGainClipsLoudSamples() throws Exception {
    // A gain of 2.0 doubles each sample before sending.
    harness.result("setSoundToDeviceCaptureSource", "[" + MediaRecorder.AudioSource.MIC + ", 2.0]");
    // 16-bit little-endian 30000 and -30000, doubled: clipped to 32767 and -32768
    byte[] pcm = {0x30, 0x75, (byte) 0xD0, (byte) 0x8A};
    // encodeAndSend scales the buffer in place, which is why pcm itself is checked; 30000 is
    // 0x7530 and -30000 is 0x8AD0, stored low byte first, and 60000 clips to 0x7FFF while -60000
    // clips to 0x8000.
    new AudioSendThread(new AVChannel(0), new Camera(), false, 640).encodeAndSend(pcm, pcm.length);
    // Gain is set back to 1.0 before the assertion, so a failure cannot leave doubled audio for
    // later tests in the same process.
    harness.result("setSoundToDeviceCaptureSource", "[" + MediaRecorder.AudioSource.MIC + ", 1.0]");
    assertArrayEquals(new byte[] {(byte) 0xFF, 0x7F, 0x00, (byte) 0x80}, pcm);
  }

  @Test
  public void headsetPlugReachesJsAndRoutesTheCapture() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    harness.result("registerBluetoothReceiver", "[]");
    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
    // State 1 reports a wired headset; idling the main looper delivers the broadcast to the
    // receiver registered above.
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).setPackage(context.getPackageName()));
    ShadowLooper.idleMainLooper();
    assertNotNull(harness.awaitEvent("onHeadsetChanged", e -> Integer.valueOf(2).equals(e.get("headset")) && Boolean.TRUE.equals(e.get("isOn"))));
    // With the headset in, capture switches to MIC, and unregistering the receiver puts it back to
    // VOICE_COMMUNICATION.
    assertEquals(MediaRecorder.AudioSource.MIC, Camera.audioSource);
    harness.result("unRegisterBluetoothReceiver", "[]");
    assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, Camera.audioSource);
  }
}
