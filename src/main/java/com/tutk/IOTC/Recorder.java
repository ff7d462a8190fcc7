package com.tutk.IOTC;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a channel's received video frames, as they arrive, into one file, and the decoded audio
 * into a second file beside it (path + ".pcm").
 */
public class Recorder {

    private final String path;
    private FileOutputStream video;
    private FileOutputStream audio;
    private int frames;

    public Recorder(String path) throws IOException {
        this.path = path;
        this.video = new FileOutputStream(path);
    }

    public synchronized boolean isRecording() {
        return video != null;
    }

    public synchronized void recordVideoFrame(byte[] data, int length, boolean isIFrame, long timestamp) {
        if (video == null) {
            return;
        }
        try {
            video.write(data, 0, length);
            frames++;
        } catch (IOException e) {
            stop();
        }
    }

    /** The audio file is opened once the received audio format is known. */
    public synchronized void setAudioEnvironment(int sampleRate, int channels, int bits) {
        try {
            if (video != null && audio == null) {
                audio = new FileOutputStream(path + ".pcm");
            }
        } catch (IOException e) {
            audio = null;
        }
    }

    public synchronized void recodeAudioFrame(byte[] pcm, int length, long timestamp) {
        try {
            if (audio != null) {
                audio.write(pcm, 0, length);
            }
        } catch (IOException e) {
            audio = null;
        }
    }

    /** Closes the files and returns the number of video frames written. */
    public synchronized int stop() {
        try {
            if (video != null) {
                video.close();
            }
            if (audio != null) {
                audio.close();
            }
        } catch (IOException ignored) {
        }
        video = null;
        audio = null;
        return frames;
    }
}
