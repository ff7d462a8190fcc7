/*
 * Follows wired and Bluetooth headset changes and routes camera audio to match. register builds
 * the intent filter and registers this receiver. onReceive then adjusts the AudioManager mode,
 * speakerphone and Bluetooth SCO link, and the Camera's static capture and playback sources, and
 * reports each route change to the subclass through onAudioRouteChanged. Headset state is queried
 * from the system each time rather than kept in fields. register must run before unregister, which
 * removes the receiver and restores normal mode, speakerphone and the no-headset audio sources.
 */
package app.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.tutk.IOTC.Camera;
import logging.Logger;

public abstract class HeadsetStateReceiver extends BroadcastReceiver {

  /**
   * Returns RECEIVER_NOT_EXPORTED on API 33 and later, so only this app's own broadcasts are
   * delivered. Older levels get 0, which register never passes.
   */
  private int receiverFlags() {
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      return Context.RECEIVER_NOT_EXPORTED;
    } else {
      return 0;
    }
  }

  private boolean isBluetoothHeadsetConnected(){
    // A device with no Bluetooth adapter yields null here and counts as disconnected.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    int headsetState = bluetoothAdapter == null ? BluetoothHeadset.STATE_DISCONNECTED : bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
    return headsetState == BluetoothHeadset.STATE_CONNECTED;
  }

  private boolean isWiredHeadsetOn(Context context){
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isWiredHeadsetOn();
  }

  /**
   * Worked cases: a wired headset gives MODE_NORMAL with speaker off. A Bluetooth headset alone
   * gives MODE_IN_COMMUNICATION with speaker off. No headset gives MODE_IN_COMMUNICATION with
   * speaker on.
   */
  private void updateAudioManager(Context context){
    boolean isBluetoothHeadsetConnected = isBluetoothHeadsetConnected();
    boolean isWiredHeadsetOn = isWiredHeadsetOn(context);

    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    if (isWiredHeadsetOn) {
      audioManager.setMode(AudioManager.MODE_NORMAL);
      Logger.log("HeadsetStateReceiver", "updateAudioManager setMode(AudioManager.MODE_NORMAL)");
    } else {
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      Logger.log("HeadsetStateReceiver", "updateAudioManager setMode(AudioManager.MODE_IN_COMMUNICATION)");
    }

    if (isWiredHeadsetOn || isBluetoothHeadsetConnected) {
      audioManager.setSpeakerphoneOn(false);
      Logger.log("HeadsetStateReceiver", "updateAudioManager setSpeakerphoneOn(false)");
    } else {
      audioManager.setSpeakerphoneOn(true);
      Logger.log("HeadsetStateReceiver", "updateAudioManager setSpeakerphoneOn(true)");
    }
  }

  /**
   * Capture uses MIC at gain 1.0 when any headset is present, otherwise VOICE_COMMUNICATION at
   * 1.5. Playback uses STREAM_MUSIC only for a wired headset, so a Bluetooth headset alone still
   * plays on STREAM_VOICE_CALL.
   */
  private void updateAudioSource(Context context){
    boolean isBluetoothHeadsetConnected = isBluetoothHeadsetConnected();
    boolean isWiredHeadsetOn = isWiredHeadsetOn(context);
    if(isBluetoothHeadsetConnected || isWiredHeadsetOn){
      Logger.log("HeadsetStateReceiver","updateAudioSource MediaRecorder.AudioSource.MIC");
      Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.MIC, 1.0f);
    } else{
      Logger.log("HeadsetStateReceiver","updateAudioSource MediaRecorder.AudioSource.VOICE_COMMUNICATION");
      Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 1.5f);
    }

    if(isWiredHeadsetOn){
      Logger.log("HeadsetStateReceiver","updateAudioSource AudioManager.STREAM_MUSIC");
      Camera.TK_setSoundToPhonePlaySource(AudioManager.STREAM_MUSIC);
    } else{
      Logger.log("HeadsetStateReceiver","updateAudioSource AudioManager.STREAM_VOICE_CALL");
      Camera.TK_setSoundToPhonePlaySource(AudioManager.STREAM_VOICE_CALL);
    }
  }

  public void register(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // An already connected Bluetooth headset has SCO stopped and restarted here, since onReceive
    // otherwise starts SCO only on a connection-state broadcast.
    boolean isConnected = isBluetoothHeadsetConnected();
    if (isConnected) {
      AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.stopBluetoothSco();
      audioManager.startBluetoothSco();
    }
    // onReceive acts on the two START actions only; the two STOP actions are just logged.
    filter.addAction("com.tutk.IOTC.START_SOUND_TO_PHONE");
    filter.addAction("com.tutk.IOTC.STOP_SOUND_TO_PHONE");
    filter.addAction("com.tutk.IOTC.START_SOUND_TO_DEVICE");
    filter.addAction("com.tutk.IOTC.STOP_SOUND_TO_DEVICE");

    final int flags = receiverFlags();
    // The flags overload is used only on API 33 and later; older levels use the two-argument form.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(this, filter, flags);
    } else {
      context.registerReceiver(this, filter);
    }
  }

  public void unregister(Context context) {
    // This throws if the receiver is not currently registered, so call register first and
    // unregister only once.
    context.unregisterReceiver(this);
    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(true);
    audioManager.stopBluetoothSco();
    audioManager.setBluetoothScoOn(false);
    // These are the same sources as the no-headset branch of updateAudioSource.
    Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 1.5f);
    Camera.TK_setSoundToPhonePlaySource(AudioManager.STREAM_VOICE_CALL);
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    final String action = intent.getAction();
    Logger.log("HeadsetStateReceiver","---onReceive ---action:" + action);
    // headset type passed on: 2 for a wired headset, 1 for a bluetooth headset
    if (action.equals("com.tutk.IOTC.START_SOUND_TO_PHONE") || action.equals("com.tutk.IOTC.START_SOUND_TO_DEVICE")){
      // START actions only refresh the mode and speakerphone; the capture and playback sources
      // stay as they are.
      updateAudioManager(c);
    } else if(action.equals(Intent.ACTION_HEADSET_PLUG)){
      // The state extra is 1 when a headset is plugged in, and a missing extra counts as
      // unplugged. The sources are recomputed from the AudioManager, not from this value.
      final boolean isOn = 1 == intent.getIntExtra("state", 0);
      Logger.log("HeadsetStateReceiver","---onWiredHeadset ---isOn:" + isOn);
      updateAudioSource(c);
      onAudioRouteChanged(2, isOn);
    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
      final int extraState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
      final boolean isOn = AudioManager.SCO_AUDIO_STATE_CONNECTED == extraState;
      Logger.log("HeadsetStateReceiver","---onBluetoothHeadset ---sco isOn:" + isOn);
      // Only the connected SCO state acts here. Other SCO states are logged and ignored, and
      // Bluetooth teardown happens in the connection-state branch below.
      if (AudioManager.SCO_AUDIO_STATE_CONNECTED == extraState) {
        AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setBluetoothScoOn(true);
        updateAudioSource(c);
        onAudioRouteChanged(1, true);
      }
    } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
      final int extraState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
      switch (extraState) {
        case BluetoothHeadset.STATE_DISCONNECTED:
          Logger.log("HeadsetStateReceiver","---onBluetoothHeadset ---isOn:false");
          {
            // On disconnect, SCO is stopped and switched off, the sources are recomputed, and the
            // subclass is told the Bluetooth route is off.
            AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            updateAudioSource(c);
            onAudioRouteChanged(1, false);
          }
          break;
        case BluetoothHeadset.STATE_CONNECTED:
          Logger.log("HeadsetStateReceiver","---onBluetoothHeadset ---isOn:true");
          {
            // A new connection only starts SCO. Source updates and onAudioRouteChanged wait for
            // the SCO connected broadcast handled above. Other states, such as connecting, are
            // ignored.
            AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
            audioManager.startBluetoothSco();
          }
          break;
      }
    }
  }

  /**
   * Called after the audio sources have been updated. headsetType takes the values noted in
   * onReceive.
   */
  public abstract void onAudioRouteChanged(int headsetType, boolean isOn);
}
