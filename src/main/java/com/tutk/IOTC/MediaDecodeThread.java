/*
 * Takes video frames from the channel's decode queue, decodes them with a hardware MediaCodec, and
 * hands each decoded picture to the last registered YUV listener, else as ARGB to the last RGB
 * listener, else to the monitor for display. Each pass dequeues one frame, drops P-frames until an
 * I-frame arrives or when frame numbers break, derives a pacing budget from audio and video cache
 * times, queues the frame, reads one output buffer, delivers it and sleeps to pace playback. When
 * input-buffer failures reach three, or output timeouts reach fifteen, with no success between
 * them, the loop starts a thread that calls switchToSoftDecode and exits. stopDecoding clears the
 * volatile flag the loop checks at the top of each pass.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libyuv.YuvUtils;

import logging.Logger;

import java.nio.ByteBuffer;

public class MediaDecodeThread extends Thread{
    private final AVChannel channel;
    private final MediaDecoder codec;
    private final VideoMonitor monitor;
    private final String threadName = "IOTCamera_MediaDecodeThread";
    private final String logTag = "Debug_MediaDecodeThread" + MediaDecodeThread.class.getSimpleName();
    /**
     * Written by stopDecoding from another thread and read at the top of each pass, so the loop
     * ends only after finishing the frame in progress.
     */
    private volatile boolean running = true;

    /**
     * Only stores the collaborators; the caller must call start() to run the loop.
     */
    public MediaDecodeThread(VideoMonitor monitor, MediaDecoder codec, AVChannel channel){
        this.monitor = monitor;
        this.codec = codec;
        this.channel = channel;
    }

    @Override
    public void run() {
        Logger.debug(threadName, "AVChannel:" + monitor.getmAVChannel() + ",===start DecodeThread===");
        // Listeners are read once when the thread starts, and each loop keeps only the last
        // element, so earlier listeners and any added later receive no frames from this thread.
        InterfaceCtrl.OnDecoderYuvListener decodeYuvListener = null;
        if(monitor.getmCamera() != null) {
            for (InterfaceCtrl.OnDecoderYuvListener l : monitor.getmCamera().getDecoderYuvListeners()) {
                decodeYuvListener = l;
            }
        }
        InterfaceCtrl.OnDecoderRgbListener decodeRgbListener = null;
        if(monitor.getmCamera() != null) {
            for (InterfaceCtrl.OnDecoderRgbListener l : monitor.getmCamera().getDecoderRgbListeners()) {
                decodeRgbListener = l;
            }
        }

        // Failure counters that trigger the switch to software decode; each is reset to 0 by its
        // own kind of success.
        int inputErrorCount = 0;
        int outputErrorCount = 0;
        // 等待I帧
        boolean isFirstFrame = true;
        // Local, so monitorIsReady fires once per run of this thread.
        boolean monitorReady = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Milliseconds per frame, capped at 66; stays 0 until the channel reports a nonzero FPS.
        int frameInterval = 0;
        int sleepTime = 0;
        // Time by which the previous frame's delivery overran 32 ms, subtracted once from the next
        // computed sleep.
        int curSleepCompensationTime = 0;
        // Last decoded frame number, used to spot gaps; it is not updated when a frame is dropped.
        int lastFrmNo = 0;
        boolean skipRun = false;
        while (running){
            // The checks use ==, which matches because the loop breaks in the same pass that a
            // counter reaches its limit.
            if(inputErrorCount==3 || outputErrorCount==15){
                skipRun = true;
                Logger.error(logTag,"AVChannel:" + monitor.getmAVChannel() + ",MediaDecodeThread 切软解 inputErrorCount = " + inputErrorCount + " outputErrorCount = " + outputErrorCount);
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        monitor.switchToSoftDecode();
                    }
                };
                thread.start();
            }
            if(skipRun) break;
            // An empty queue is polled again every 4 ms.
            AVFrame avFrame = channel.videoDecodeFrameQueue.dequeue();
            if(null == avFrame){
                SystemClock.sleep(4);
                continue;
            }
            // A frame is decoded if it is an I-frame or decoding is already under way; otherwise
            // the else branch reports and discards it.
            if(avFrame.isIFrame() || !isFirstFrame){
                // A P-frame whose number is not one past the last kept frame means a gap, for
                // example last 100 and next 102, so it is reported with the final flag true and
                // decoding waits for the next I-frame.
                if(((lastFrmNo + 1) != (int) avFrame.getFrmNo()) &&!avFrame.isIFrame()){
                    //丢帧了,这里直接提示
                    if(null != monitor.getmCamera().getOnDecodeListener()){
                        monitor.getmCamera().getOnDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, true,avFrame.isIFrame(),true);
                    }
                    if(null != monitor.getmCamera().getSimpleOnDecodeListener()){
                        monitor.getmCamera().getSimpleOnDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, true,avFrame.isIFrame(),true);
                    }
                    Logger.debug(logTag,"AVChannel:" + monitor.getmAVChannel() + "---硬解丢不连续P帧---");
                    isFirstFrame = true;
                    continue;
                }
                lastFrmNo = (int)avFrame.getFrmNo();
                int curVideoFPS = channel.VideoAllFPS;

                if(curVideoFPS != 0) {
                    // For example 25 fps gives 40 ms, while 10 fps gives 100, capped to 66; when
                    // FPS is 0 the previous value stays.
                    frameInterval = Math.min(66, 1000 / curVideoFPS);
                }

                int videoCacheTime = channel.videoDecodeFrameQueue.size() * frameInterval;
                int audioCacheTime = 0;
                if (channel.getAudioTrack() != null) {
                    audioCacheTime = channel.getAudioTrack().getCacheTime();
                }

                // This is the pacing budget in ms. For example, with audio 200, 10 queued frames
                // at 40 ms (400) and frameInterval 40, the result is 200 + 1000 - 400 - 40 = 760.
                sleepTime = audioCacheTime + 1000 - videoCacheTime - frameInterval;
                long maxVideoCacheTime = channel.maxVideoCacheTime;
                // A P-frame is dropped only when the budget is negative and the queued video
                // exceeds the channel's maxVideoCacheTime; later P-frames then lack a reference,
                // so decoding waits for an I-frame.
                if(sleepTime<0 && !avFrame.isIFrame() && videoCacheTime > maxVideoCacheTime){
                    Logger.debug(logTag,"AVChannel:" + monitor.getmAVChannel() + ",每帧同步时间小于0，并且是P帧，视频缓存总时间大于1.5秒，就触发丢帧机制");
                    //触发丢帧机制
                    isFirstFrame = true;
                    continue;
                }
                isFirstFrame = false;

                // With no codec the frame is consumed without decoding and without any report.
                if (null != codec.getCodec()) {
                    int inIndex = -1;
                    try {
                        // Waits up to 100000 µs, that is 100 ms, for a free input buffer.
                        inIndex = codec.getCodec().dequeueInputBuffer(100000);
                    } catch (IllegalStateException e) {
                        inIndex = -1;
                        e.printStackTrace();
                        Logger.error("IOTCamera_MediaDecodeThread","AVChannel:" + monitor.getmAVChannel() + ",IllegalStateException dequeueInputBuffer " + e.getMessage());
                    }


                    // With no input buffer, the frame is lost. The loop reports a failed decode
                    // and waits 50 ms before taking the next frame, and decoding waits for the
                    // next I-frame, since the P-frames that follow lack their reference.
                    if (inIndex < 0) {
                        isFirstFrame = true;
                        inputErrorCount ++;
                        Logger.error(logTag,"AVChannel:" + monitor.getmAVChannel() + " inIndex = " + inIndex + " inputErrorCount = " + inputErrorCount);
                        SystemClock.sleep(50);
                        if(null != monitor.getmDecodeListener()){
                            monitor.getmDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, true,avFrame.isIFrame(),false);
                        }
                        for (InterfaceCtrl.SimpleKYSDKListener l : monitor.getmCamera().getSimpleKYSDKListeners()) {
                            l.TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(),avFrame.isIFrame(),true,false);
                        }
                        continue;
                    }

                    ByteBuffer inputByteBuffer = codec.getCodec().getInputBuffer(inIndex);
                    if (null != inputByteBuffer) {
                        //填充数据
                        inputByteBuffer.put(avFrame.frmData, 0, avFrame.frmData.length);
                        try {
                            int flag = 0;
                            if (avFrame.isIFrame()) {
                                flag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            }
                            // The frame timestamp is passed unchanged as the presentation time,
                            // and I-frames carry BUFFER_FLAG_KEY_FRAME.
                            codec.getCodec().queueInputBuffer(inIndex, 0, avFrame.frmData.length, avFrame.getTimeStamp(), flag);
                            inputErrorCount = 0;
                        } catch (IllegalStateException e) {
                            // The frame is lost, so decoding waits for the next I-frame.
                            isFirstFrame = true;
                            e.printStackTrace();
                        }
                    } else {
                        // A null input buffer drops the frame without touching inputErrorCount.
                        isFirstFrame = true;
                        continue;
                    }

                    // Pauses 10 ms before reading output, except when more than 20 frames are
                    // waiting.
                    SystemClock.sleep(channel.videoDecodeFrameQueue.size() > 20 ? 0 : 10);

                    // Measures only output retrieval and delivery, up to the releaseOutputBuffer
                    // call, and this figure drives the pacing below.
                    long decodeStartTime = System.currentTimeMillis();
                    //收数据
                    int outIndex = -1;

                    try {
                        // Waits up to 30 ms; only one output buffer is read for each input frame.
                        outIndex = codec.getCodec().dequeueOutputBuffer(info, 30000);
                    } catch (IllegalStateException e) {
                        outIndex = -1;
                        e.printStackTrace();
                        Logger.error("IOTCamera_MediaDecodeThread","AVChannel:" + monitor.getmAVChannel() + ",IllegalStateException dequeueOutputBuffer " + e.getMessage());
                        // Here the switch runs on this thread and the loop goes on; -1 equals
                        // INFO_TRY_AGAIN_LATER, so this failure also counts toward
                        // outputErrorCount.
                        monitor.switchToSoftDecode();
                    }
                    if (outIndex >= 0) {
                        outputErrorCount = 0;
                        ByteBuffer byteBuffer = codec.getCodec().getOutputBuffer(outIndex);
                        MediaFormat format = codec.getCodec().getOutputFormat(outIndex);
                        int color = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        int videoWidth = width;
                        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                            // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give
                            // 1920; the format width may include padding.
                            videoWidth = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                        }
                        int videoHeight = height;
                        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                            // For example a height of 1088 with crop-top 0 and crop-bottom 1079
                            // gives a visible height of 1080.
                            videoHeight = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                        }
                        // The visible size is published to both channel and monitor for every
                        // decoded frame.
                        channel.mVideoWith = videoWidth;
                        channel.mVideoHeight = videoHeight;
                        monitor.setVideoWidth(videoWidth);
                        monitor.setVideoHeight(videoHeight);
                        //取出YUV数据
                        byte[] YUVBuffer = null;
                        if (byteBuffer != null) {
                            // Copies exactly the valid region, from offset to offset plus size,
                            // into a new array so the codec buffer can be released afterwards;
                            // clear then resets position and limit.
                            byteBuffer.position(info.offset);
                            byteBuffer.limit(info.offset + info.size);
                            YUVBuffer = new byte[byteBuffer.remaining()];
                            byteBuffer.get(YUVBuffer);
                            byteBuffer.clear();
                        }

                        if (null != YUVBuffer) {

                            // Semi-planar output is converted with nativeNV21ToYv12 into a buffer
                            // of the same length, using the padded width and height rather than
                            // the cropped size.
                            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                byte[] YUVBuffer2 = new byte[YUVBuffer.length];
                                YuvUtils.nativeNV21ToYv12(YUVBuffer, YUVBuffer.length, width, height, YUVBuffer2, 0, false);
                                if (decodeYuvListener != null) {
                                    decodeYuvListener.outputDecodeVideoYUVData(monitor.getmCamera(), YUVBuffer2, width, height, avFrame.getTimeStamp(), monitor.getmAVChannel());
                                } else {
                                    if (decodeRgbListener != null) {
                                        // Four bytes per pixel, so 640 by 480 needs 1228800 bytes.
                                        int outArgbLen = width * height * 4;
                                        byte[] argbArray = new byte[outArgbLen];
                                        YuvUtils.nativeI420ToArgb(YUVBuffer2, YUVBuffer2.length, width, height, argbArray, 0, false);
                                        decodeRgbListener.outputDecodeVideoRGBData(monitor.getmCamera(), argbArray, width, height, avFrame.getTimeStamp(), monitor.getmAVChannel(), false);
                                    } else {
                                        monitor.TK_displayYUV420pData(YUVBuffer2, width, height, videoWidth, videoHeight, avFrame.getCodecId());
                                    }
                                }
                            } else {
                                // Any other color format is passed on unconverted and is treated
                                // as I420 when converted to ARGB.
                                if (decodeYuvListener != null) {
                                    decodeYuvListener.outputDecodeVideoYUVData(monitor.getmCamera(), YUVBuffer, width, height, avFrame.getTimeStamp(), monitor.getmAVChannel());
                                } else {
                                    if (decodeRgbListener != null) {
                                        int outArgbLen = width * height * 4;
                                        byte[] argbArray = new byte[outArgbLen];
                                        YuvUtils.nativeI420ToArgb(YUVBuffer, YUVBuffer.length, width, height, argbArray, 0, false);
                                        decodeRgbListener.outputDecodeVideoRGBData(monitor.getmCamera(), argbArray, width, height, avFrame.getTimeStamp(), monitor.getmAVChannel(), false);
                                    } else {
                                        monitor.TK_displayYUV420pData(YUVBuffer, width, height, videoWidth, videoHeight, avFrame.getCodecId());
                                    }
                                }

                            }
                        }
                        // Released without rendering, after the picture has been copied out.
                        codec.getCodec().releaseOutputBuffer(outIndex, false);
                        long curFrameDecodeTimeDiff = System.currentTimeMillis() - decodeStartTime;
                        // Pacing runs only when delivery took at most 32 ms and the budget is
                        // positive; for example budget 760 at 25 fps with 5 ms spent gives 760 /
                        // 25 - 5 = 25, within the 40 ms interval.
                        if (curFrameDecodeTimeDiff <= 32) {
                            if (sleepTime > 0) {
                                int curTempSleepTime = 0;
                                curVideoFPS = channel.VideoAllFPS;
                                if (curVideoFPS == 0) {
                                    curTempSleepTime = sleepTime - (int) curFrameDecodeTimeDiff;
                                } else {
                                    curTempSleepTime = sleepTime / curVideoFPS - (int) curFrameDecodeTimeDiff - curSleepCompensationTime;
                                    // The compensation is consumed only on the nonzero-FPS path;
                                    // with FPS 0 it carries over.
                                    curSleepCompensationTime = 0;
                                }

                                // The computed sleep is clamped to between 0 and frameInterval,
                                // then customSleepTime is added, and the check below keeps the
                                // total from going negative.
                                int realSleepTime = (int) ((curTempSleepTime < 0 ? 0 : Math.min(curTempSleepTime, frameInterval)) + channel.customSleepTime);

                                if (realSleepTime < 0) {
                                    realSleepTime = 0;
                                }
                                try {
                                    Thread.sleep(realSleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // For example 45 ms of delivery records 13 ms, which shortens the next
                            // frame's sleep.
                            curSleepCompensationTime = (int) curFrameDecodeTimeDiff - 32;
                        }

                        for (InterfaceCtrl.SimpleKYSDKListener l : monitor.getmCamera().getSimpleKYSDKListeners()) {
                            l.TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(), avFrame.isIFrame(), true, true);
                        }
                        // The first successful output marks the monitor as decoding.
                        if (!monitor.isStartDecode()) {
                            monitor.setStartDecode(true);
                        }
                        if (!monitorReady) {
                            if (monitor.getSimpleMonitorListener() != null) {
                                monitor.getSimpleMonitorListener().monitorIsReady(monitor.getmAVChannel(), false);
                            }
                            monitorReady = true;
                        }
                        if (null != monitor.getmDecodeListener()) {
                            monitor.getmDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), true, false, avFrame.isIFrame(), false);
                        }
                        if (null != monitor.getSimpleOnDecodeListener()) {
                            monitor.getSimpleOnDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), true, false, avFrame.isIFrame(), false);
                        }

                    } else {
                        // Every negative index is reported as a failed decode, but only
                        // INFO_TRY_AGAIN_LATER counts toward the switch; other codes such as a
                        // format change neither count nor reset.
                        Logger.error(logTag,"AVChannel:" + monitor.getmAVChannel() + " outIndex = " + outIndex + " outputErrorCount = " + outputErrorCount);
                        if(null != monitor.getmDecodeListener()){
                            monitor.getmDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, false,avFrame.isIFrame(),false);
                        }
                        for (InterfaceCtrl.SimpleKYSDKListener l : monitor.getmCamera().getSimpleKYSDKListeners()) {
                            l.TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(),avFrame.isIFrame(),true,false);
                        }
                        if(outIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                            outputErrorCount ++;
                        }
                    }
                }

            }else{
                // A P-frame that arrives before any I-frame is reported as not decoded and
                // discarded.
                if(null != monitor.getmCamera().getOnDecodeListener()){
                    monitor.getmCamera().getOnDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, true,avFrame.isIFrame(),false);
                }
                if(null != monitor.getmCamera().getSimpleOnDecodeListener()){
                    monitor.getmCamera().getSimpleOnDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int)avFrame.getFrmNo(),avFrame.getTimeStamp(),false, true,avFrame.isIFrame(),false);
                }
                Logger.debug(logTag,"AVChannel:" + monitor.getmAVChannel() + "---硬解丢P帧---getmFrmList:" + channel.videoDecodeFrameQueue.size());
            }
        }
        // Reached after stopDecoding or a switch to software decode; the codec is not released
        // here.
        Logger.debug(threadName, "AVChannel:" + monitor.getmAVChannel() + ",===stop DecodeThread===");
    }

    /**
     * Only clears the flag and interrupts nothing, so the thread can still finish its current
     * codec waits and sleeps before the loop ends.
     */
    public void stopDecoding() {
        running = false;
    }
}
