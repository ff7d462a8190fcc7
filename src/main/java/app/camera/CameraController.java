/*
 * Connects one Camera to a CameraCallback. Anonymous listener objects receive the camera's
 * session, channel, frame-statistics, IO-control and video events and pass them on as ints or
 * Android Bundles. The camera and callback are fixed at construction, and every forward is skipped
 * when the callback is null. Callers attach the listeners through the register methods and later
 * remove them with the matching unregister methods. Both pass the same listener field instances,
 * so the removal targets exactly what was added. With a null camera, all four methods do nothing.
 */
package app.camera;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.camera.InterfaceCtrl;

public class CameraController {

    private Camera camera;
    private CameraCallback callback;


    public CameraController(Camera camera, CameraCallback callback) {
        this.camera = camera;
        this.callback = callback;
    }

    public CameraCallback getCallback(){
        return this.callback;
    }

    public Camera getCamera(){
        return this.camera;
    }

    /**
     * Kept in a field rather than created per call, so registerIOTCListener and
     * unregisterIOTCListener hand the camera the identical object.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void debugSessionInfo(Camera camera, int debugInfo) {
            if (callback != null) callback.onConnFailErrCode(debugInfo);
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int infoType) {
            // For info type 2 the audio input codec id is read for the channel given in avChannel
            // and set back; negative ids are not set.
            if (infoType==2){
                int audioFormat = camera.TK_getAudioInputCodecId(avChannel);
                Log.d("CameraData", "@@@@, audioFormat:" +audioFormat);
                if(audioFormat >= 0) camera.TK_setAudioInputCodecId(avChannel, audioFormat);
            }
            // The callback receives infoType first and avChannel second, the reverse of this
            // method's parameter order. It runs for every info type, after the codec handling for
            // type 2.
            if (callback != null) callback.onChannelStatus(infoType, avChannel);
        }

        @Override
        public void receiveFrameData(
                Camera camera,
                int avChannel,
                int frameType,
                int frameSize,
                boolean keyFrame) {
            // These raw-frame handlers only delegate to the base listener and make no callback.
            super.receiveFrameData(camera, avChannel, frameType, frameSize, keyFrame);
        }

        @Override
        public void receiveFrameDataForMediaCodec(
                Camera camera,
                int avChannel,
                byte[] buf,
                int length,
                int type,
                byte[] arr,
                boolean keyFrame,
                int w) {
            super.receiveFrameDataForMediaCodec(camera, avChannel, buf, length, type, arr, keyFrame, w);
        }

        @Override
        public void receiveFrameInfo(
                Camera camera,
                int avChannel,
                long bitRate,
                int frameRate,
                int onlineNum,
                int frameCount,
                int incompleteFrameCount) {
            // The base handling runs before the statistics are copied into the Bundle.
            super.receiveFrameInfo(camera, avChannel, bitRate, frameRate, onlineNum, frameCount,
                    incompleteFrameCount);

            Bundle bundle = new Bundle();
            // bitRate is multiplied by 100 before it is stored, so a reported 15 is stored under
            // videoBps as 1500.
            bundle.putLong("videoBps", bitRate * 100);
            bundle.putInt("fps", frameRate);
            bundle.putInt("onlineNm", onlineNum);
            bundle.putInt("frameCount", frameCount);
            bundle.putInt("incompleteFrameCount", incompleteFrameCount);
            // avChannel is reported under the key "channel".
            bundle.putInt("channel", avChannel);
            if (callback != null) callback.onFrameInfo(bundle);
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
            super.receiveIOCtrlData(camera, avChannel, avIOCtrlMsgType, data);
            Bundle bundle = new Bundle();
            bundle.putInt("type", avIOCtrlMsgType);
            bundle.putInt("channel", avChannel);
            // The raw control payload is Base64-encoded with DEFAULT flags, which insert line
            // breaks in long output, so the receiver must decode it before parsing.
            bundle.putString("base64String", Base64.encodeToString(data, Base64.DEFAULT));
            if (callback != null) callback.onIOCtrl(bundle);
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            super.receiveSessionInfo(camera, resultCode);
            Log.d("CameraData", "receiveSessionInfo: " + resultCode);
            // The session result code is logged and then forwarded unchanged.
            if (callback != null) callback.onSessionStatus(resultCode);
        }
    };

    /**
     * Only metadata is forwarded for each video frame; the videoData and frameInfo byte arrays are
     * not put into the Bundle. The Bundle is built only when a callback exists.
     */
    private InterfaceCtrl.SimpleIRegisterVideoDataListener videoDataListener = new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
        @Override
        public void onReceiveVideoData(Camera camera,int videoChannel,
                                       byte[] videoData,
                                       byte[] frameInfo,
                                       long timestamp,
                                       boolean isIFrame){
            if (callback != null) {
                Bundle bundle = new Bundle();
                bundle.putLong("timestamp", timestamp);
                bundle.putInt("channel", videoChannel);
                bundle.putBoolean("isIFrame", isIFrame);

                callback.onVideoData(bundle);
            }
        }

        // The audio and per-frame handlers here only log and forward nothing.
        @Override
        public void onRecvAudioData(Camera camera,int audioChannel,
                                    int frameNo,
                                    long timeStamp,
                                    byte[] audioData){
            Log.i("onRecvAudioData", "frameNum = " + frameNo+ ", timeStamp = " + timeStamp
                    + ", receiveAudioData = " + audioData);
        }

        @Override
        public void onRecvVideoFrame(Camera camera,int videoChannel,
                                     int streamType,
                                     long timeStamp,
                                     boolean isIFrame,
                                     byte[] frameData){
            Log.i("onRecvVideoFrame", "frameNum = " + streamType+ ", timeStamp = " + timeStamp
                    + ", isIFrame = " + isIFrame);
        }
    };

    private InterfaceCtrl.SimpleIRegisterFrameInfoListener frameInfoListener = new InterfaceCtrl.SimpleIRegisterFrameInfoListener() {
        @Override
        public void frameDataInfo(int videoChannel, byte[] frameData) {
            super.frameDataInfo(videoChannel, frameData);
        }
    };

    /**
     * After this call, session, channel, frame-info and IO-control events reach the callback until
     * unregisterIOTCListener is called on this same controller.
     */
    public void registerIOTCListener(){
        if (this.camera != null){
            this.camera.TK_registerIOTCListener(iotcListener);
            Log.d("CameraData", "Listener registerIOTCListener.");
        }
    }

    /**
     * Starts onVideoData forwarding; stop it with unregisterVideoDataListeners on this same
     * controller.
     */
    public void registerVideoDataListeners(){
        if (this.camera != null){
            this.camera.TK_registerVideoDataListeners(videoDataListener);
            Log.d("CameraData", "Listener registerVideoDataListeners.");
        }
    }

    public void unregisterIOTCListener() {
        if (this.camera != null) {
            this.camera.TK_unregisterIOTCListener(iotcListener);
            Log.d("CameraData", "Listener unregisterIOTCListener.");
        }
    }

    public void unregisterVideoDataListeners() {
        if (this.camera != null) {
            this.camera.TK_unregisterVideoDataListeners(videoDataListener);
            Log.d("CameraData", "Listener unregisterVideoDataListeners.");
        }
    }

}
