/*
 * Groups the camera SDK's callback types as nested members: classes with empty bodies, plus
 * interfaces for decode, monitor, snapshot and audio events. Every callback about a stream carries
 * the AV channel number, and most also carry the Camera, so one listener can serve several
 * cameras. Nothing here holds state; these types only fix the method signatures that callers
 * invoke.
 */
package com.tutk.IOTC.camera;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.IRegisterVideoDataListener;

import face.FaceRecord;

import java.util.List;

/**
 * Listener types of the camera SDK. The Simple classes have empty bodies, so a caller overrides
 * only what it needs.
 */
public class InterfaceCtrl {

    /**
     * Implements every IRegisterIOTCListener method as a no-op, so an instance can be registered
     * as it is.
     */
    public static class SimpleIRegisterIOTCListener implements IRegisterIOTCListener {
        public void receiveFrameData(Camera camera, int avChannel, int videoWidth, int videoHeight, boolean isIFrame) {}

        public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize, int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {}

        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {}

        public void receiveSessionInfo(Camera camera, int resultCode) {}

        public void debugSessionInfo(Camera camera, int sidOrError) {}

        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}

        public void debugChannelInfo(Camera camera, int avChannel, int result) {}

        public void retStartChannel(Camera camera, int avChannel, int result) {}

        public void retStartListen(Camera camera, int avChannel, boolean hasAudio) {}

        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}
    }

    /**
     * Adds onRecvVideoFrame, which IRegisterVideoDataListener does not declare, so that callback
     * is reachable only through this class type.
     */
    public static class SimpleIRegisterVideoDataListener implements IRegisterVideoDataListener {
        public void onReceiveVideoData(Camera camera, int avChannel, byte[] frameData, byte[] decodedData, long timestamp, boolean isIFrame) {}

        public void onRecvAudioData(Camera camera, int avChannel, int frameNo, long timestamp, byte[] audioData) {}

        public void onRecvVideoFrame(Camera camera, int avChannel, int streamType, long timestamp, boolean isIFrame, byte[] frameData) {}
    }

    /**
     * Implements no interface; frameDataInfo passes the frame info bytes together with the
     * channel.
     */
    public static class SimpleIRegisterFrameInfoListener {
        public void frameDataInfo(int avChannel, byte[] frameInfo) {}
    }

    /**
     * Despite the Simple prefix this is an interface, so an implementer must supply all four
     * methods.
     */
    public interface SimpleKYSDKListener {
        void TK_UpdateDecodedSuccess(Camera camera, int avChannel, boolean isIFrame, boolean isHardDecode, boolean success);

        /**
         * Reports stream statistics keyed by a uid string instead of a Camera object, together
         * with a flag for hardware decoding.
         */
        void TK_DecodeVideoFramInfo(String uid, int avChannel, int mode, int width, int height, int fps, int videoKbps, int audioKbps, int onlineNum, int frameCount, int incompleteFrameCount, boolean isHardDecode);

        void TK_ReceiveFrameData(Camera camera, int avChannel, byte[] frameInfo, byte[] frameData);

        void TK_ReceiveAudioData(Camera camera, int avChannel, byte[] frameInfo, byte[] audioData);
    }

    public interface OnDecodeListener {
        /**
         * The timestamp here is an int, whereas IRegisterVideoDataListener passes a long.
         */
        void onDecodeResult(Camera camera, int avChannel, int frameNo, int timestamp, boolean decoded, boolean dropped, boolean isIFrame, boolean isSoftDecode);
    }

    /**
     * Adds nothing to OnDecodeListener; it has the same single method under another name.
     */
    public interface SimpleOnDecodeListener extends OnDecodeListener {
    }

    public interface OnDecoderYuvListener {
        /**
         * Both decoded-picture callbacks pass the pixel buffer with its width and height. The RGB
         * callback also tells whether software decoding produced the picture.
         */
        void outputDecodeVideoYUVData(Camera camera, byte[] yuv, int width, int height, int timestamp, int avChannel);
    }

    public interface OnDecoderRgbListener {
        void outputDecodeVideoRGBData(Camera camera, byte[] argb, int width, int height, int timestamp, int avChannel, boolean isSoftDecode);
    }

    /**
     * Monitor view events: readiness per channel with the decode mode, a scale level as a float,
     * and a click.
     */
    public interface SimpleMonitorListener {
        void monitorIsReady(int avChannel, boolean isSoftDecode);

        void returnScaleLevel(float level);

        void OnClick();
    }

    public interface OnSnapshotListener {
        void OnSnapshotComplete();
    }

    public interface OnAudioListener {
        /**
         * didSendAudioOutput carries a codec id and didRecvAudioOutput does not. Both pass the PCM
         * length separately from the array.
         */
        void didSendAudioOutput(byte[] pcm, int length, int codecId, int avChannel);
    }

    public interface OnAudioOutputListener {
        void didRecvAudioOutput(byte[] pcm, int length, int avChannel);
    }

    /**
     * Empty callbacks for RDT setup, upload and face-record download; onDownloadSuccess hands over
     * a list of FaceRecord.
     */
    public static class SimpleIRegisterRDTListener {
        public void onInitRDTResp(Camera camera, int result) {}

        public void onCreateRDTResp(Camera camera, int rdtId) {}

        public void onConnectIOTCError(Camera camera, int sid) {}

        public void onCreateExitRDTResp(Camera camera, int result) {}

        public void onDestroyRDTResp(Camera camera, int result) {}

        public void onUploadResp(Camera camera, int result) {}

        public void onDownloadProgress(int percent) {}

        public void onDownloadError() {}

        public void onDownloadSuccess(List<FaceRecord> records) {}
    }
}
