/*
 * Declares the callbacks one camera delivers to its listener. Every method takes the Camera first,
 * so one listener can serve several cameras, and the channel-level methods also carry the AV
 * channel number.
 */
package com.tutk.IOTC;

/**
 * Session, channel, frame and IO control notifications of one camera.
 */
public interface IRegisterIOTCListener {

    void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame);

    /**
     * Unlike receiveFrameData, which passes only the picture size and the key-frame flag, this
     * passes the frame bytes, their size, the frame number, the info bytes and the codec id.
     */
    void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void debugSessionInfo(Camera camera, int sidOrError);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void debugChannelInfo(Camera camera, int avChannel, int result);

    void retStartChannel(Camera camera, int avChannel, int result);

    void retStartListen(Camera camera, int avChannel, boolean hasAudio);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
