/*
 * Holds the mutable state of one AV channel that Camera and its worker threads share. That state
 * is the channel number fixed at construction, the AV index, the IO control queue, audio format
 * and pacing settings, the frame queues and a reference to each running thread. Camera creates one
 * per started channel and drops it from its list in stop. A later start of the same number builds
 * a fresh instance. Volatile fields are those read across threads without a lock.
 */
package com.tutk.IOTC;

import android.view.TextureView;

/**
 * State of one AV channel of a camera session: its AV index, queues, codec settings, statistics
 * and the threads working on it.
 */
public class AVChannel {

    private final int channel;
    /**
     * -1 means no AV client yet; TK_isChannelConnected needs it to be 0 or more, and queued IO
     * control commands carry the value read when they are queued.
     */
    private volatile int avIndex = -1;
    private long serviceType = -1;
    private final IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
    private final AudioConfigHolder audioProcess = new AudioConfigHolder();
    /**
     * Volatile because AudioPlayThread compares it with its own track on every loop; replacing or
     * clearing it ends that playback loop.
     */
    private volatile PcmBuffer audioTrack;
    private int avservchannel = 0;
    /**
     * When TK_setAudioSpeakFormats sets it, this is a sample-rate index rather than Hz: the index
     * whose sampleRateFor value matches, or 0.
     */
    private int sampleRate = 0;
    private boolean initAudio = false;
    /**
     * TK_startShow sets it to the opposite of its software-decode flag; the setter is
     * package-private, so only code in this package changes it.
     */
    private boolean hwDecode = false;
    private TextureView mTextureView;
    private boolean mIsChanged = false;

    // statistics, per second unless said otherwise
    public int AudioBPS;
    public int VideoBPS;
    public int VideoFPS;
    public int VideoAllFPS;
    public int videoFrmCount;
    public long startRecvVideoTime;
    public int mVideoWith;
    public int mVideoHeight;
    public short mVideoCodec;

    // audio formats
    public int mAudioListenerCodec;
    /**
     * Starts at 138, one of the two codecs AVFrame.MediaCodecSupportCheck accepts, until a speak
     * format or input codec is set.
     */
    public int mAudioSpeakCodec = 138;
    public boolean isCustomFormat = false;
    /**
     * 1 when TK_setAudioSpeakFormats receives 16 bits per sample, otherwise 0.
     */
    public int audioFormat = 1;
    /**
     * 1 for two channels, otherwise 0.
     */
    public int channelConfig = 0;
    public boolean sendAudio = false;
    public boolean recvAudio = false;

    // snapshot, pacing and flow info
    public volatile boolean isSnapshot = false;
    /**
     * Together with isSnapshot this forms one request: Camera.getSnapShotImage sets path and flag,
     * then polls the volatile flag until another thread resets it or about five seconds pass.
     */
    public String snapPath;
    public IHardSnapshot mIHardSnapshot;
    public boolean useLocalTimestamp = false;
    /**
     * Replaced, together with customSleepTime, by TK_setDecodeDelayTime.
     */
    public long maxVideoCacheTime = 1500;
    public long customSleepTime = 0;
    /**
     * Sent as the interval in Camera.requestFlowInfo's 913 reply; stays 0 until something sets it.
     */
    public int flowInfoInterval = 0;

    /**
     * Final queues, so TK_startShow clears them in place rather than replacing them.
     */
    public final FrameQueue videoDecodeFrameQueue = new FrameQueue();
    public final FrameQueue videoReceivedFrameQueue = new FrameQueue();
    public final FrameQueue AudioFrameQueue = new FrameQueue();

    // threads working on this channel; a loop that checks its field ends once another replaces it
    public DevStartThread threadStartDev;
    public IOCtrlRecvThread threadRecvIOCtrl;
    public IOCtrlSendThread threadSendIOCtrl;
    public VideoRecvThread threadRecvVideo;
    public MediaCodecVideoRecvThread threadMediaCodecRecvVideo;
    public volatile SoftwareVideoDecodeThread threadDecVideo;
    public volatile RecvAudioThread threadRecvAudio;
    public volatile AudioRecvThread threadOnlyRecvAudioData;
    public volatile AudioDecodeThread threadDecodeAudio;
    public AudioSendThread threadSendAudio;
    public AudioPlayThread mThreadPlayAudio;

    /**
     * The number never changes after construction, which lets Camera.getAVChannel find a channel
     * by it.
     */
    public AVChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public int getAVIndex() {
        return avIndex;
    }

    public void setAVIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    public void setServiceType(long serviceType) {
        this.serviceType = serviceType;
    }

    public IOCtrlQueue getIOCtrlQueue() {
        return ioCtrlQueue;
    }

    public AudioConfigHolder getAudioProcess() {
        return audioProcess;
    }

    public PcmBuffer getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(PcmBuffer audioTrack) {
        this.audioTrack = audioTrack;
    }

    public int getAvservchannel() {
        return avservchannel;
    }

    public void setAvservchannel(int avservchannel) {
        this.avservchannel = avservchannel;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public boolean isHwDecode() {
        return hwDecode;
    }

    void setHwDecode(boolean hwDecode) {
        this.hwDecode = hwDecode;
    }

    public boolean isOutputFrameData() {
        return false;
    }

    public boolean isOutputAudioData() {
        return false;
    }

    public boolean isInitAudio() {
        return initAudio;
    }

    public void setInitAudio(boolean initAudio) {
        this.initAudio = initAudio;
    }

    public TextureView getmTextureView() {
        return mTextureView;
    }

    public void setmTextureView(TextureView textureView) {
        this.mTextureView = textureView;
    }

    public boolean ismIsChanged() {
        return mIsChanged;
    }

    public void setmIsChanged(boolean changed) {
        this.mIsChanged = changed;
    }
}
