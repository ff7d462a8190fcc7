/*
 * Runs one playback session for a channel. It builds a PcmBuffer-backed track from the format
 * flags and publishes it on the channel. It then drains the track's queue until the channel no
 * longer points at this thread or at this track. playAudio gates only the write, so while it is
 * false queued PCM is still dequeued and discarded rather than kept. An empty queue costs a 4 ms
 * sleep per check.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioTrack;

import logging.Logger;
import util.BroadcastSender;

/**
 * Creates the channel's audio track for the received format and plays the PCM queued on it,
 * broadcasting START_SOUND_TO_PHONE when it starts and STOP_SOUND_TO_PHONE when it ends.
 */
public class AudioPlayThread extends Thread {

    private final AVChannel channel;
    private final int sampleRate;
    /**
     * 1 selects stereo and any other value mono; the same flag doubles bytesPerSecond when it is
     * 1.
     */
    private final int channelFlag;
    private final int dataBitsFlag;
    private volatile boolean playAudio = false;

    public AudioPlayThread(Camera camera, AVChannel channel, int sampleRate, int channelFlag, int dataBitsFlag) {
        this.channel = channel;
        this.sampleRate = sampleRate;
        this.channelFlag = channelFlag;
        this.dataBitsFlag = dataBitsFlag;
    }

    public void setPlayAudio(boolean playAudio) {
        this.playAudio = playAudio;
    }

    @Override
    public void run() {
        int channelConfig = channelFlag == 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = dataBitsFlag == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        // Example: 8000 Hz, mono (0) and 16-bit (1) give 8000 * 1 * 2 = 16000 bytes per second.
        int bytesPerSecond = sampleRate * (channelFlag + 1) * (dataBitsFlag + 1);
        // The buffer is never below 2048 bytes, even when getMinBufferSize returns less or a
        // negative error code.
        PcmBuffer track = new PcmBuffer(Camera.getSoundToPhonePlaySource(), sampleRate, channelConfig, encoding, Math.max(bufferSize, 2048), bytesPerSecond);
        // Published before the loop, because the loop's exit test compares the channel's track
        // with this one.
        channel.setAudioTrack(track);
        track.play();
        BroadcastSender.send("com.tutk.IOTC.START_SOUND_TO_PHONE");
        Logger.info("IOTCamera_ThreadPlayAudio", "play start, sampleRate = " + sampleRate);
        // Camera.stopSoundToPhone nulls mThreadPlayAudio, which ends this loop on its next check.
        while (this == channel.mThreadPlayAudio && channel.getAudioTrack() == track) {
            PcmBuffer.St_PCMDataNode node = track.dequeue();
            if (node == null) {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    // An interrupt during the empty-queue sleep ends playback like a stop does,
                    // and the stop broadcast is still sent.
                    break;
                }
            } else if (playAudio) {
                track.write(node.data, 0, node.length);
            }
        }
        BroadcastSender.send("com.tutk.IOTC.STOP_SOUND_TO_PHONE");
        Logger.info("IOTCamera_ThreadPlayAudio", "play exit");
    }
}
