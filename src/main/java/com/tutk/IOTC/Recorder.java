/*
 * Keeps two FileOutputStreams under the object's lock. The video stream opens in the constructor,
 * and a null video stream means the recording has stopped. The audio stream opens only when
 * setAudioEnvironment is called. After stop, every record method does nothing. A failed video
 * write stops the whole recording, while a failed audio write only stops further audio.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.libyuv.YuvUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a channel's video frames, as they arrive, into one file, and the decoded audio into a
 * second file beside it (path + ".pcm"). A decoded I420 picture of the channel's video size is
 * written as one JPEG, so a recording of decoded MJPEG is an MJPEG file; any other frame is
 * written as it came.
 */
public class Recorder {

    private final String path;
    private final AVChannel channel;
    private FileOutputStream video;
    private FileOutputStream audio;
    private int frames;
    private int width;
    private int height;

    public Recorder(String path, AVChannel channel) throws IOException {
        this.path = path;
        this.channel = channel;
        this.video = new FileOutputStream(path);
    }

    public synchronized boolean isRecording() {
        return video != null;
    }

    public synchronized void recordVideoFrame(byte[] data, int length, boolean isIFrame, long timestamp) {
        if (video == null) {
            return;
        }
        // The channel's size is read again for every frame, so a size change between frames is
        // picked up.
        int w = channel.mVideoWith;
        int h = channel.mVideoHeight;
        try {
            // This is the I420 size: a full Y plane plus U and V planes of half width and half
            // height, rounded up. For 640x480 it is 307200 + 2 * 320 * 240 = 460800 bytes.
            if (length == w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)) {
                writeJpeg(data, w, h);
            } else {
                video.write(data, 0, length);
            }
            // Both paths are counted, and stop returns this count.
            frames++;
        } catch (IOException e) {
            // stop closes both files and sets them to null, so later frames are ignored.
            stop();
        }
    }

    private void writeJpeg(byte[] i420, int w, int h) {
        // nativeI420ToArgb fills four bytes per pixel. The loop then packs bytes 0, 1 and 2 of
        // each pixel into the red, green and blue positions of an ARGB int, with alpha forced to
        // 0xFF.
        byte[] rgba = new byte[w * h * 4];
        YuvUtils.nativeI420ToArgb(i420, i420.length, w, h, rgba, 0, false);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (rgba[i * 4] & 0xFF) << 16 | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // Quality is 90, and each JPEG is appended to the open video stream, so successive
        // pictures follow one another in the same file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, video);
        bitmap.recycle();
        // Kept so that getWidth and getHeight report the size of the last picture written as JPEG.
        width = w;
        height = h;
    }

    /** The audio file is opened once the received audio format is known. */
    public synchronized void setAudioEnvironment(int sampleRate, int channels, int bits) {
        try {
            // The arguments do not affect the file. A repeated call keeps the file already open,
            // and a call after stop opens nothing.
            if (video != null && audio == null) {
                audio = new FileOutputStream(path + ".pcm");
            }
        } catch (IOException e) {
            audio = null;
        }
    }

    public synchronized void recordAudioFrame(byte[] pcm, int length, long timestamp) {
        try {
            if (audio != null) {
                audio.write(pcm, 0, length);
            }
        } catch (IOException e) {
            // After a write failure, further audio writes are skipped while video recording goes
            // on.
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
        // Setting both to null makes isRecording false and turns later record calls into no-ops. A
        // second stop closes nothing and returns the same count.
        video = null;
        audio = null;
        return frames;
    }

    public String getPath() {
        return path;
    }

    /** The size of the pictures written as JPEG; 0 while none was. */
    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }
}
