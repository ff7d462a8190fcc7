/*
 * Chooses an Android MediaCodec decoder for a MIME type from a fixed set of name prefixes, then
 * configures and starts it for 1920x1080 at 30 fps with no output surface. findCodecInfo makes the
 * choice, initDecoder creates and starts the codec, getCodec hands it to callers and releaseCodec
 * frees it. When no codec can be found, created, configured or started and a VideoMonitor was
 * given, initDecoder asks it to restart its stream instead of throwing.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import logging.Logger;

public class MediaDecoder {

    private final String TAG="MediaDecode";
    /**
     * Matched case-insensitively as substrings anywhere in a codec name. Their order sets no
     * priority: the first match in MediaCodecList order wins.
     */
    private static final String[] CODEC_PREFIXES = {"OMX.qcom", "OMX.google", "c2.android", "OMX.hisi"};
    private MediaCodec codec;

    public MediaDecoder(){}

    /**
     * Null before initDecoder, after releaseCodec, or when no decoder was created.
     */
    public MediaCodec getCodec() {
        return codec;
    }

    /**
     * Synchronized so that two releases cannot both stop the codec; nulling the field makes later
     * calls do nothing. A codec whose stop fails is released all the same.
     */
    public synchronized void releaseCodec(){
        try {
            if(codec != null){
                codec.stop();
                codec.release();
                codec = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    public void initDecoder(String mime, VideoMonitor videoMonitor) {
        Logger.debug(TAG,"init");
        try {
            MediaCodecInfo mediaCodecInfo = findCodecInfo(mime);
            if (mediaCodecInfo != null) {
                codec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            } else {
                if (videoMonitor != null) {
                    videoMonitor.restartStream();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG,"Init Exception "+e.getMessage());
            if (videoMonitor != null) {
                videoMonitor.restartStream();
            }
            return;
        }
        // Size and frame rate are fixed here, not read from the stream.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, 1920, 1080);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        if (codec != null) {
            Logger.debug(TAG, "Select MediaCodec：" + codec.getName());
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        }
        try {
            if (codec != null) {
                // A null surface and no crypto send decoded frames to output buffers; flags 0
                // configures a decoder rather than an encoder.
                codec.configure(mediaFormat, null, null, 0);
                codec.start();
            } else {
                if (videoMonitor != null) {
                    videoMonitor.restartStream();
                }
            }
        } catch (Exception e) {
            // A codec that fails configure or start stays in the field, so releaseCodec still
            // frees it.
            Logger.error(TAG, "MediaCodec configure error, videoMonitor = " + videoMonitor);
            if (videoMonitor != null) {
                videoMonitor.restartStream();
            }
        }
    }

    /**
     * Scans every codec and skips encoders. Returns the first one that both has an allowed name
     * prefix and lists mime among its types (compared ignoring case), or null when none does.
     * Every decoder that handles mime is logged, whether allowed or not.
     */
    private MediaCodecInfo findCodecInfo(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo selectCodecInfo = null;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                String name = codecInfo.getName();
                boolean inWhiteList = false;
                for (String codecPrefix:CODEC_PREFIXES){
                    if(name.toLowerCase().contains(codecPrefix.toLowerCase())){
                        inWhiteList = true;
                        break;
                    }
                }
                for (String s : types) {
                    if (s.equalsIgnoreCase(mime)) {
                        if(selectCodecInfo == null && inWhiteList){
                            selectCodecInfo = codecInfo;
                        }
                        Logger.debug(TAG, "MediaCodec："+name);
                    }
                }
            }
        }
        return selectCodecInfo;
    }

}
