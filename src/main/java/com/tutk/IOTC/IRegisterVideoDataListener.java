/*
 * Declares two callbacks for a camera's per-channel video and audio data, each with a timestamp.
 */
package com.tutk.IOTC;

/**
 * Received video and audio data of one camera.
 */
public interface IRegisterVideoDataListener {

    void onReceiveVideoData(Camera camera, int avChannel, byte[] frameData, byte[] decodedData, long timestamp, boolean isIFrame);

    void onRecvAudioData(Camera camera, int avChannel, int frameNo, long timestamp, byte[] audioData);
}
