/*
 * Drives the phone's audio side from text commands. run splits its argument on whitespace and
 * dispatches on the first word. Each command either installs Robolectric audio hooks, reads back
 * counters and routing state, or sends a headset broadcast. The microphone source and the
 * AudioTrack listener stay installed after "mic" returns, and the listener fills three static
 * fields that "track" reads under the same class lock. Broadcasts go through send, which idles the
 * main looper so receivers have run before the reply comes back.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import app.camera.CameraManager;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;

import java.lang.reflect.Method;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * {@code audio <what>}: the phone's side of the audio run.
 * <ul>
 * <li>{@code mic}: the microphone plays a 440 Hz tone (16-bit mono, real-time paced) and the
 * AudioTrack writes are counted from now on;
 * <li>{@code track}: the AudioTrack writes so far and the last track's stream type and states;
 * <li>{@code device}: the talk frames and bytes the device stand-in received;
 * <li>{@code record <deviceId>}: the source of the camera's AudioRecord (none when not talking);
 * <li>{@code plug 1|0}: a wired headset is plugged in or out (ACTION_HEADSET_PLUG);
 * <li>{@code bluetooth 2|0}: a Bluetooth headset connects or disconnects
 * (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), then {@code sco 1} its SCO audio connects;
 * <li>{@code routing}: the capture source and gain, play source, audio mode, speaker and SCO.
 * </ul>
 */
public class AudioExample {

  /**
   * Count of AudioTrack writes since "mic". Like written and lastTrack, it is only touched under
   * the AudioExample.class lock, because the listener and "track" may run on different threads.
   */
  private static int writes;
  private static long written;
  /**
   * The most recent track that wrote. It is null until the first write, and "track" then shows no
   * suffix.
   */
  private static AudioTrack lastTrack;

  public static String run(Context context, String rest) throws Exception {
    // Commands that need a second word read args[1] and throw ArrayIndexOutOfBoundsException when
    // it is absent; the host prints that as an error.
    String[] args = rest.trim().split("\\s+");
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    switch (args[0]) {
      case "mic":
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
          // The sample index is kept across reads, so the sine continues from one buffer to the
          // next without a phase jump.
          long samples;

          @Override
          public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Writes 16-bit little-endian samples, low byte first. With an odd size the last byte
            // is left as it was, though size is still returned.
            for (int i = offset; i + 1 < offset + size; i += 2, samples++) {
              // The 440 Hz tone is taken at 8000 samples a second, with a peak of 8000 out of the
              // 32767 a short can hold.
              short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000));
              data[i] = (byte) s;
              data[i + 1] = (byte) (s >> 8);
            }
            // Paces reads to real time: 16000 bytes are one second of 8000 two-byte samples, so a
            // 320-byte read sleeps 20 ms.
            sleep(size * 1000L / 16000);
            return size;
          }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
          synchronized (AudioExample.class) {
            writes++;
            written += data.length;
            lastTrack = track;
          }
        });
        return "tone on the microphone, counting AudioTrack writes";
      case "track":
        synchronized (AudioExample.class) {
          // A track in STATE_UNINITIALIZED is reported as released. Otherwise the volume-control
          // stream from its attributes and its play state show how it was set up.
          String track = lastTrack == null ? "" : lastTrack.getState() == AudioTrack.STATE_UNINITIALIZED ? " released"
              : " stream=" + lastTrack.getAudioAttributes().getVolumeControlStream() + " playState=" + lastTrack.getPlayState();
          return "AudioTrack writes=" + writes + " bytes=" + written + track;
        }
      case "device":
        return "device received frames=" + AVAPIs.receivedAudioFrames() + " bytes=" + AVAPIs.receivedAudioBytes();
      case "record":
        AudioRecord record = CameraManager.getInstance().getCamera(args[1]).getAudioRecord();
        return record == null ? "no AudioRecord" : "AudioRecord source=" + record.getAudioSource()
            + " sampleRate=" + record.getSampleRate() + " recordingState=" + record.getRecordingState();
      case "plug":
        // The AudioManager flag is set before the broadcast so receivers that query it see the new
        // state; only "1" means plugged.
        audio.setWiredHeadsetOn(args[1].equals("1"));
        return send(context, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(args[1])));
      case "bluetooth":
        // The adapter's headset profile state is set first, so receivers that ask the adapter
        // agree with the broadcast's EXTRA_STATE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, Integer.parseInt(args[1]));
        return send(context, new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, Integer.parseInt(args[1])));
      case "sco":
        // Any argument other than "1" reports SCO audio as disconnected.
        return send(context, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
            args[1].equals("1") ? AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
      case "routing":
        // The play source is read through reflection because the method is not public;
        // invoke(null) requires it to be static.
        Method playSource = Camera.class.getDeclaredMethod("getSoundToPhonePlaySource");
        playSource.setAccessible(true);
        return "capture source=" + Camera.audioSource + " gain=" + Camera.micGain + ", play source=" + playSource.invoke(null)
            + ", mode=" + audio.getMode()
            + " speakerphone=" + audio.isSpeakerphoneOn() + " sco=" + audio.isBluetoothScoOn();
      default:
        throw new IllegalArgumentException(rest);
    }
  }

  /**
   * Limits delivery to this app's own receivers, then runs the main looper's pending work so their
   * effects are in place before the reply.
   */
  private static String send(Context context, Intent intent) {
    context.sendBroadcast(intent.setPackage(context.getPackageName()));
    ShadowLooper.idleMainLooper();
    return "sent " + intent.getAction();
  }

  /**
   * Restores the interrupt flag instead of throwing, so an interrupted read just returns early.
   */
  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
