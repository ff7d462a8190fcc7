/*
 * Runs a loop that takes frames from the channel's audio frame queue, sets up the FFmpeg decoder
 * from the first frame whose codec passes MediaCodecSupportCheck, and decodes each frame to PCM.
 * Decoded PCM goes to the camera's video recorder while it is recording. It then goes either to
 * the camera's audio output listeners, when the channel's recvAudio is set and a listener exists,
 * or to an AudioPlayThread that drains the channel's audio track. The loop runs while running is
 * true and this object is still the channel's threadDecodeAudio, so replacing that field or
 * calling requestStop ends it, after which releaseAudio frees the decoder and track.
 * retStartListen callbacks are throttled to at most one per second.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import logging.Logger;

/**
 * 音频解码线程
 */
public class AudioDecodeThread extends Thread {
    private final String tag = "Debug_ThreadDecodeAudio" + AudioDecodeThread.class.getSimpleName();
    private final String tagName = "IOTCamera_ThreadDecodeAudio";
    private AVChannel channel;
    private Camera camera;
    private FFmpeg decoder;
    /**
     * Written by requestStop on another thread and read by the loop, hence volatile.
     */
    private volatile boolean running = true;

    /**
     * @param avChannel 音频通道
     * @param cam       摄像头
     */
    public AudioDecodeThread(AVChannel avChannel, Camera cam) {
        channel = avChannel;
        this.camera = cam;
        //初始化解码器
        decoder = new FFmpeg();
    }

    /**
     * Stored here so that play threads created later in run start with the current setting.
     */
    private boolean playAudioEnabled = false;//是否播放编码音频

    /**
     * Also forwards the flag to the live play thread, if there is one, so the change takes effect
     * at once.
     */
    public void setPlayAudio(boolean playAudio) {
        playAudioEnabled = playAudio;
        if (channel.mThreadPlayAudio != null) {
            channel.mThreadPlayAudio.setPlayAudio(playAudio);
        }
    }

    /**
     * The loop checks the flag only at the top of each pass, so the frame in hand is finished
     * before the thread exits and releases audio.
     */
    public void requestStop() {
        running = false;
    }

    /**
     * Reset at the top of every loop pass and set once a decoded frame reached a listener or the
     * playback path; playAudioData also sets it.
     */
    private boolean hasAudioOutput = false;
    /**
     * Throttle timestamp used only by playAudioData; run keeps its own local timer.
     */
    private long lastListenNotifyTime = 0L;

    @Override
    public void run() {
        // Time of the loop's last retStartListen callback; starting at 0 makes the first check
        // pass at once, since the current time minus 0 exceeds 1000.
        long last = 0;
        Logger.info(tagName, "===ThreadDecodeAudio run===");
        if (camera == null) {
            Logger.error(tagName, "===ThreadDecodeAudio mCamera==null exit===");
            return;
        }
        boolean bInitAudio = false;
        boolean bFirst = true;
        // These defaults are replaced by values read from the first supported frame's flags and
        // are passed to any play thread the loop creates.
        int nSamplerate = 44100;
        int nDatabits = 1;            // 0 :8bit, 1 : 16bit
        int nChannel = 1;            // 语音聊天的信道（0：Mono ，1：Stereo）

        while (running && (this == channel.threadDecodeAudio)) {
            hasAudioOutput = false;
            // 队列里面有数据时才努力解码,没有数据时静静等待
            if (channel.AudioFrameQueue.size() > 0) //音频待解码帧数
            {
                // A null frame is skipped without a callback or a sleep.
                AVFrame avFrame = channel.AudioFrameQueue.dequeue();
                if (avFrame == null) {
                    Logger.info(tag, "ThreadDecodeAudio avFrame == null");
                    continue;
                }

                int nOutBuf = 0;
                byte[] byPCMBuf = null;
                int nFrmSize = avFrame.getFrmSize();
                if (nFrmSize > 0) {
                    // The channel's codec field is updated from every non-empty frame, not only
                    // the first.
                    channel.mAudioListenerCodec = avFrame.getCodecId();

                    // bFirst is cleared only when the codec passes the check, so frames with an
                    // unsupported codec retry this on each frame. If the channel is already marked
                    // initialized, bInitAudio stays false and every frame is dropped at the check
                    // below.
                    if (bFirst && !channel.isInitAudio()) {
                        if (AVFrame.MediaCodecSupportCheck(channel.mAudioListenerCodec)) {
                            // Flag bit value 2 selects 16-bit samples and bit value 1 selects
                            // stereo; for example flags 3 give nDatabits 1 and nChannel 1.
                            nSamplerate = AVFrame.getSamplerate(avFrame.getFlags());
                            nDatabits = (avFrame.getFlags() & 2) == 2 ? 1 : 0;
                            nChannel = (avFrame.getFlags() & 1);
                            bFirst = false;

                            // Turns the 0/1 codes into real values for the recorder: 0 becomes 8
                            // bits or 1 channel, and 1 becomes 16 bits or 2 channels.
                            int iNewSamplerate = nSamplerate;
                            int iNewDatabits = nDatabits == 0 ? 8 : 16;
                            int iNewChannel = nChannel == 0 ? 1 : 2;

                            if (camera.getVideoRecorder(channel.getChannel()) != null) {
                                camera.getVideoRecorder(channel.getChannel()).setAudioEnvironment(iNewSamplerate, iNewChannel, iNewDatabits);
                            }

                            bInitAudio = initAudio(nSamplerate, nChannel/*声道*/, nDatabits/*位宽*/, channel.mAudioListenerCodec);
                            Logger.info(tagName, "ThreadDecodeAudio bInitAudio  == " + bInitAudio + " nSamplerate == " + nSamplerate + " nDatabits == " + nDatabits + " mAVChannel.mAudioListenerCodec == " + channel.mAudioListenerCodec);
                            // Must come after initAudio, which configures frameSizeConfig for this
                            // codec and format.
                            nOutBuf = channel.getAudioProcess().frameSizeConfig.getMaxSize();//获取解码buf个数
                            byPCMBuf = new byte[nOutBuf]; //解码PCM输出缓冲区
                            // Bytes per second of PCM; for example stereo, 44100 Hz, 16-bit gives
                            // 2 * 44100 * 16 / 8 = 176400.
                            int nBitRates = iNewChannel * nSamplerate * iNewDatabits / 8;
                            int framesPerSecond = nOutBuf == 0 ? 0 : nBitRates / nOutBuf;
                            // Leaving the loop here still runs releaseAudio below.
                            if (!bInitAudio || nOutBuf == 0) {
                                Logger.error(tagName, " LiveView bInitAudio == " + bInitAudio + " nOutBuf == " + (byPCMBuf == null ? " null " : "" + nOutBuf));
                                break;
                            }
                        }
                    }

                    byte[] data = avFrame.frmData;
                    // This continue, like the others in the branch, skips clearing frmData and the
                    // throttled callback.
                    if (data == null || data.length <= 0) {
                        continue;
                    }
                    // Frames that arrive before a successful initialization are dropped.
                    if (!bInitAudio) {
                        Logger.error(tagName, "ThreadDecodeAudio audio bInitAudio:" + bInitAudio + "   mAudioListenerCodec:" + channel.mAudioListenerCodec + "   bFirst:" + bFirst);
                        continue;
                    }

                    // A null result leaves hasAudioOutput false, which leads to the throttled
                    // callback below.
                    byte[] result = decoder.decodeAudio(data, nFrmSize);
                    if (result != null) {
                        int len = result.length;
                        // 录像时写入音频帧
                        if (camera.getVideoRecorder(channel.getChannel()) != null && camera.getVideoRecorder(channel.getChannel()).isRecording()) {
                            // The recorder gets either the local clock or the frame's own
                            // timestamp, as chosen by the channel's useLocalTimestamp.
                            camera.getVideoRecorder(channel.getChannel()).recordAudioFrame(result, len,
                                    channel.useLocalTimestamp ? System.currentTimeMillis() : avFrame.getTimeStamp());
                        }

                        // When this branch is taken, PCM goes only to the listeners, and the
                        // continue below skips the playback path.
                        if (channel.recvAudio && (camera.getAudioOutputListener() != null || camera.getExtraAudioOutputListener() != null)) {
                            if (camera.getAudioOutputListener() != null) {
                                camera.getAudioOutputListener().didRecvAudioOutput(result, len, channel.getChannel());
                            }
                            if (camera.getExtraAudioOutputListener() != null) {
                                camera.getExtraAudioOutputListener().didRecvAudioOutput(result, len, channel.getChannel());
                            }

                            // Same bytes-per-second formula as above; for example mono, 8000 Hz,
                            // 16-bit gives 16000, and a 320-byte frame gives 50 frames per second.
                            int nBitRates = (nChannel == 0 ? 1 : 2) * nSamplerate * (nDatabits == 0 ? 8 : 16) / 8;
                            int framesPerSecond = nBitRates / len;

                            hasAudioOutput = true;
                            continue;
                        }

                        // 将PCM数据送到AUDIO设备播放
                        if (channel.mThreadPlayAudio == null) {
                            channel.mThreadPlayAudio = new AudioPlayThread(camera, channel, nSamplerate, nChannel, nDatabits);
                            channel.mThreadPlayAudio.setPlayAudio(playAudioEnabled);
                            channel.mThreadPlayAudio.start();
                        } else if (!channel.mThreadPlayAudio.isAlive()) {
                            if (channel.getAudioTrack() != null) {
                                channel.getAudioTrack().clearQueue();
                                channel.setAudioTrack(null);
                            }
                            Logger.info(tagName, "ThreadDecodeAudio audio \u5f53\u64ad\u653e\u7ebf\u7a0b\u5f02\u5e38\u9000\u51fa\u65f6\u6e05\u6389\u64ad\u653e\u961f\u5217\uff0c\u91cd\u65b0\u542f\u52a8\u64ad\u653e\u58f0\u97f3\u7ebf\u7a0b");
                            channel.mThreadPlayAudio = new AudioPlayThread(camera, channel, nSamplerate, nChannel, nDatabits);
                            channel.mThreadPlayAudio.setPlayAudio(playAudioEnabled);
                            channel.mThreadPlayAudio.start();
                            continue;
                        }

                        // PCM is queued only while an audio track exists and playback is enabled;
                        // otherwise the frame is decoded and discarded.
                        if (channel.getAudioTrack() != null && playAudioEnabled) {
                            if (result.length < len) {
                                continue;
                            }

                            // The copy gives the queued node its own buffer, separate from the
                            // decoder's result array.
                            byte[] temp = new byte[len];
                            System.arraycopy(result, 0, temp, 0, len);
                            channel.getAudioTrack().enqueue(new PcmBuffer.St_PCMDataNode(temp, len));
                        }

                        int nBitRates = (nChannel == 0 ? 1 : 2) * nSamplerate * (nDatabits == 0 ? 8 : 16) / 8;
                        int framesPerSecond = nBitRates / len;

                        hasAudioOutput = true;
                    }
                }

                // Drops the frame's data reference once it has been handled.
                avFrame.frmData = null;

                //      第一次采取声音才回调给app, 为了避免重复回覆回调信息, 只有透过的时间差超过1秒才再做回调
                if (hasAudioOutput == false) {
                    if (System.currentTimeMillis() - last > 1000L) {
                        last = System.currentTimeMillis();
                        for (IRegisterIOTCListener listener : camera
                                .getIOTCListeners()) {
                            listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
                        }
                        for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera
                                .getSimpleIOTCListeners()) {
                            listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
                        }
                    }
                }
            } else { //如果没有解码的音频数据
                // With an empty queue, listeners get the same throttled callback; hasAudioOutput
                // was reset at the top of this pass.
                if (System.currentTimeMillis() - last > 1000L) {
                    last = System.currentTimeMillis();
                    for (IRegisterIOTCListener listener : camera
                            .getIOTCListeners()) {
                        listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera
                            .getSimpleIOTCListeners()) {
                        listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
                    }
                }


                // 延时避免CPU使用率过高
                try {
                    // The short sleep keeps the idle loop from spinning; an interrupt is only
                    // printed and does not stop the loop.
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace(); }
            }
        }
        //释放音频资源
        releaseAudio();
        Logger.info(tagName, "===ThreadDecodeAudio exit===");

    }

    /**
     * 将PCM数据直接写到AudioTrack.
     *
     * @param audioData 音频数据
     * @param size      音频数据的长度
     */
    public void playAudioData(final byte[] audioData, final int size, boolean isMedia) {
        // Does nothing unless playback is enabled; unlike run, it reports true to listeners,
        // throttled by its own one-second timer.
        if (!playAudioEnabled) {
            return;
        }

        if (camera == null || channel == null) {
            return;
        }
        hasAudioOutput = true;
        //      第一次采取声音才回调给app, 为了避免重复回覆回调信息, 只有透过的时间差超过1秒才再做回调

        if (System.currentTimeMillis() - lastListenNotifyTime > 1000L) {
            lastListenNotifyTime = System.currentTimeMillis();
            for (IRegisterIOTCListener listener : camera
                    .getIOTCListeners()) {
                listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
            }
            for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera
                    .getSimpleIOTCListeners()) {
                listener.retStartListen(camera, channel.getChannel(), hasAudioOutput);
            }
        }

        // Requires the channel to have a non-null audio track at this point.
        channel.getAudioTrack().write(audioData, 0, size);
    }

    /**
     * 初始化音频解码器
     *
     * @param samplerate          采样率
     * @param channel             声道
     * @param databits            位宽
     * @param mAudioListenerCodec 音频编码
     * @return 是否初始化成功
     */
    private synchronized boolean initAudio(int samplerate, int channel, int databits, int mAudioListenerCodec) {
        // Returns false without initializing anything when the channel is already marked
        // initialized. Both the channel's codec and this thread's FFmpeg decoder are set up, but
        // only the FFmpeg result is returned; it also marks the channel, so releaseAudio runs.
        boolean bInitAudio = false;
        if (!this.channel.isInitAudio()) {
            // The parameter named channel shadows the field, so the field is reached through
            // this.channel. The frame size is configured before the decoder so that run reads a
            // matching buffer size afterward.
            this.channel.getAudioProcess().frameSizeConfig.configure(mAudioListenerCodec, samplerate, databits, channel);
            bInitAudio = decoder.initAudioDecoder(mAudioListenerCodec, samplerate, databits, channel);
            this.channel.setInitAudio(bInitAudio);
        }
        return bInitAudio;
    }

    /**
     * Does anything only while the channel is marked initialized. Clearing the mark at the end
     * lets a later decode thread initialize again.
     */
    private synchronized void releaseAudio() {
        if (channel.isInitAudio()) {
            if (channel.getAudioTrack() != null) {
                channel.getAudioTrack().stop();
                channel.getAudioTrack().release();
                channel.setAudioTrack(null);
            }
            decoder.releaseAudioDecoder();
            // The decoder is not recreated, so this object cannot decode again after release.
            decoder = null;
            channel.setInitAudio(false);
        }
    }
}
