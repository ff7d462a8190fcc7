/*
 * Wraps one device reached through the P2P SDK. Static methods initialise and release the SDK and
 * hold audio routing shared by all cameras. Each instance keeps the session id, the list of
 * started AV channels, the recordings and the listener registries. The call order is connect, then
 * startChannel, then per-channel features such as TK_startShow, sound and recording. Each feature
 * looks its channel up by number and returns quietly when it has not been started. stop undoes a
 * channel's features before its IO control threads, and disconnect stops every channel before
 * closing the session.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.InitCallback;
import logging.Logger;
import util.BroadcastSender;

/**
 * One camera reached through the P2P SDK: its session, its AV channels and the threads working on
 * them, and the listeners that hear about them.
 */
public class Camera {

    private static final String TAG = "IOTCamera";

    /**
     * Used by the single-channel calls (sound, talk, snapshot) and by CameraManager's session
     * report.
     */
    public static final int DEFAULT_AV_CHANNEL = 0;
    /** Start the AV client and server with the config-struct calls. */
    public static boolean isAVAPI3 = true;
    /** Prefix of the per device and channel security-mode preference. */
    public static String SP_SECURITY_MODE = "security_mode_";
    /**
     * Static, so TK_setSoundToDeviceCaptureSource changes capture source and gain for every camera
     * at once.
     */
    public static int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    public static float micGain = 1.0f;
    /**
     * Read by AudioPlayThread when it builds a track, so a change applies only to tracks created
     * afterwards.
     */
    private static int playSource = AudioManager.STREAM_VOICE_CALL;

    public enum DecodeState {DEFAULT, START, READY}

    /**
     * Empty until connect stores the UID; recording file names start with it.
     */
    private String devUID = "";
    private String account = "admin";
    private String password = "";
    private String authKey = "";
    /**
     * -1 means no session; volatile because caller threads test it for sid >= 0 while it is set
     * and cleared elsewhere.
     */
    private volatile int sid = -1;
    private byte isUseAuthkey;
    /**
     * A one-element array, so everyone holding it through getResend shares the same mutable slot;
     * it starts at -1.
     */
    private final int[] resend = {-1};
    private final Object sessionLock = new Object();
    private final Object waitLock = new Object();
    private CameraConnectThread connectThread;
    private AudioRecord audioRecord;
    private int audioListenState;

    private int videoFrameCount;
    private int totalFrameCount;
    private int frameCountInPeriod;
    private int periodStatistic;
    private long ipCamStartTime;
    private boolean noMonitorFlag = false;

    /**
     * Copy-on-write lists let threads iterate while channels and listeners are added or removed,
     * and each iteration sees a snapshot taken when it starts.
     */
    private final List<AVChannel> avChannels = new CopyOnWriteArrayList<>();
    private final List<IRegisterIOTCListener> iotcListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterIOTCListener> simpleIOTCListeners = new CopyOnWriteArrayList<>();
    private final List<IRegisterVideoDataListener> videoDataListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterVideoDataListener> simpleVideoDataListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleKYSDKListener> simpleKYSDKListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.OnDecoderYuvListener> decoderYuvListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.OnDecoderRgbListener> decoderRgbListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterRDTListener> rdtListeners = new CopyOnWriteArrayList<>();
    private InterfaceCtrl.OnDecodeListener onDecodeListener;
    private InterfaceCtrl.SimpleOnDecodeListener simpleOnDecodeListener;
    private InterfaceCtrl.SimpleIRegisterFrameInfoListener frameDataInfoListener;
    private InterfaceCtrl.SimpleIRegisterFrameInfoListener simpleFrameDataInfoListener;
    private InterfaceCtrl.OnSnapshotListener snapshotListener;
    private InterfaceCtrl.OnSnapshotListener simpleSnapshotListener;
    private InterfaceCtrl.OnAudioListener onAudioListener;
    private InterfaceCtrl.OnAudioListener simpleOnAudioListener;
    private InterfaceCtrl.OnAudioOutputListener audioOutputListener;
    private InterfaceCtrl.OnAudioOutputListener extraAudioOutputListener;
    /**
     * At most one Recorder per channel number, because startRecord refuses a second.
     */
    private final Map<Integer, Recorder> recorders = new ConcurrentHashMap<>();

    public Camera() {
    }

    // ───────────── SDK initialisation ─────────────

    /**
     * Hands the licence key to the SDK; only an accepted key initialises the IOTC and AV modules.
     */
    public static void TK_initIOTCWithLicenseKey(Context context, String appUID, String licenseKey, InitCallback callback) {
        // The broadcast sender gets the context first, even when the key is then refused.
        BroadcastSender.init(context);
        Logger.info(TAG, "TK_initIOTCWithLicenseKey appUID = " + appUID);
        int ret = initSdk(licenseKey);
        // A negative code from the licence, IOTC or AV step counts as failure; zero or positive
        // counts as success.
        if (ret < 0) {
            callback.onFailure(ret);
        } else {
            callback.onSuccess();
        }
    }

    /** Initialises the SDK without a licence key; returns the SDK's result code. */
    public static int TK_initIOTC() {
        return initSdk(null);
    }

    private static int initSdk(String licenseKey) {
        // A refused key returns early, so neither IOTC_Initialize2 nor avInitialize runs.
        int ret = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(licenseKey);
        if (ret < 0) {
            Logger.error(TAG, "licence refused: " + ret);
            return ret;
        }
        ret = IOTCAPIs.IOTC_Initialize2(0);
        // The AV step runs only after IOTC succeeds, and its code replaces the IOTC code in the
        // result.
        if (ret >= 0) {
            ret = AVAPIs.avInitialize(32);
        }
        return ret;
    }

    public static void iotcUnInitialize() {
        // Releases in the reverse order of initialisation: AV first, then IOTC.
        AVAPIs.avDeInitialize();
        IOTCAPIs.IOTC_DeInitialize();
    }

    public static void TK_setSoundToPhonePlaySource(int streamType) {
        playSource = streamType;
    }

    static int getSoundToPhonePlaySource() {
        return playSource;
    }

    public static void TK_setSoundToDeviceCaptureSource(int source, float gain) {
        audioSource = source;
        micGain = gain;
    }

    // ───────────── session ─────────────

    /** Connects to the device with this UID on a connect thread; listeners hear the outcome. */
    public void connect(String uid) {
        // The UID is stored before the thread starts, and a second connect stops the running
        // connect thread before making a new one.
        this.devUID = uid;
        if (connectThread != null) {
            connectThread.stopConnect();
        }
        connectThread = new CameraConnectThread(this);
        connectThread.start();
    }

    /** Stops every channel, then closes the session. */
    public void disconnect() {
        // stop removes entries during this loop, which copy-on-write allows; the loop walks the
        // snapshot taken when it began.
        for (AVChannel channel : avChannels) {
            stop(channel.getChannel());
        }
        if (connectThread != null) {
            connectThread.stopConnect();
            connectThread = null;
        }
        // Only a real session id is closed, and sid is reset to -1 either way, so a repeated
        // disconnect closes nothing.
        if (sid >= 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
        }
        sid = -1;
    }

    public boolean TK_isSessionConnected() {
        return sid >= 0;
    }

    public boolean TK_isChannelConnected(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        return sid >= 0 && channel != null && channel.getAVIndex() >= 0;
    }

    /** 2 when the channel is connected, 1 when only the session is, 0 otherwise. */
    public int getConnectionState(int avChannel) {
        // Example: session up but the channel's avIndex still -1 gives 1; no session gives 0
        // whatever the channel holds.
        return TK_isChannelConnected(avChannel) ? 2 : TK_isSessionConnected() ? 1 : 0;
    }

    /** The session's connection mode as the session check reports it, or -1 without a session. */
    public int getSessionMode(int avChannel) {
        St_SInfo info = new St_SInfo();
        // With no session the SDK check is skipped by short-circuit, and a failed check also gives
        // -1.
        if (sid < 0 || IOTCAPIs.IOTC_Session_Check(sid, info) < 0) {
            return -1;
        }
        return info.Mode;
    }

    // ───────────── channels ─────────────

    /** Starts the AV client on the channel, with its IO control receive and send threads. */
    public void startChannel(int avChannel) {
        // Starting a channel that is already listed does nothing, so its threads are never
        // duplicated.
        if (getAVChannel(avChannel) != null) {
            return;
        }
        AVChannel channel = new AVChannel(avChannel);
        // Listed before its threads start, so getAVChannel finds it as soon as they run.
        avChannels.add(channel);
        channel.threadStartDev = new DevStartThread(channel, this, 0);
        channel.threadRecvIOCtrl = new IOCtrlRecvThread(channel, this);
        channel.threadSendIOCtrl = new IOCtrlSendThread(channel);
        channel.threadStartDev.start();
        channel.threadRecvIOCtrl.start();
        channel.threadSendIOCtrl.start();
    }

    /** Stops every thread of the channel and its AV client. */
    public void stop(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null) {
            return;
        }
        // Video, audio and recording are stopped while the channel is still listed, because each
        // of these calls looks it up again by number.
        TK_stopShow(avChannel, true);
        stopSoundToPhone(avChannel);
        stopSoundToDevice(avChannel);
        stopRecord(avChannel);
        channel.threadRecvIOCtrl.stopRunning();
        channel.threadSendIOCtrl.stopThread();
        channel.threadStartDev.stopThread();
        // Commands not yet sent are dropped, not delivered after the channel is gone.
        channel.getIOCtrlQueue().removeAll();
        // Removed last, so a later startChannel with the same number builds a fresh AVChannel and
        // new threads.
        avChannels.remove(channel);
    }

    /**
     * A linear search that returns the first match, or null, which every caller treats as a
     * channel not started.
     */
    AVChannel getAVChannel(int avChannel) {
        for (AVChannel channel : avChannels) {
            if (channel.getChannel() == avChannel) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so CameraManager.frameInfo sees channels as they
     * currently stand.
     */
    public List<AVChannel> getmAVChannels() {
        return avChannels;
    }

    // ───────────── IO control ─────────────

    /** Queues an IO control command; the channel's send thread sends it once the client runs. */
    public void TK_sendIOCtrlToChannel(int avChannel, int type, byte[] data) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            // The AV index is read now, so a command queued before the AV client runs carries -1.
            channel.getIOCtrlQueue().enqueue(channel.getAVIndex(), type, data);
        }
    }

    /** Drops the commands still waiting in every channel's queue. */
    public void TK_removeAllCmd() {
        for (AVChannel channel : avChannels) {
            channel.getIOCtrlQueue().removeAll();
        }
    }

    /** Reports the channel's flow-info interval to the device (913), as asked for by 912. */
    void requestFlowInfo(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            // Example: interval 5 on channel 0 sends type 913 with bytes 00 00 00 00 05 00 00 00.
            TK_sendIOCtrlToChannel(avChannel, 913, AVIOCTRLDEFs.SMsgAVIoctrlGetFlowInfoResp.parseContent(avChannel, channel.flowInfoInterval));
        }
    }

    // ───────────── live view ─────────────

    /**
     * Starts the channel's video: the software path (receive thread and FFmpeg decode thread) or
     * the hardware path (the receive thread feeding the monitor's MediaCodec decoder).
     */
    public void TK_startShow(int avChannel, boolean avNoClearBuf, boolean isSoftwareDecode, boolean dropNonIFrames) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null) {
            return;
        }
        // Clearing happens on every call with avNoClearBuf false, even when the video threads are
        // already running.
        if (!avNoClearBuf) {
            channel.videoDecodeFrameQueue.clear();
            channel.videoReceivedFrameQueue.clear();
        }
        // Set on every call, before the checks that decide whether any thread is started.
        channel.setHwDecode(!isSoftwareDecode);
        if (isSoftwareDecode) {
            // Each thread is made only while its field is null, so repeated calls don't duplicate
            // it; TK_stopShow nulls the fields so a later call can start again.
            if (channel.threadRecvVideo == null) {
                channel.threadRecvVideo = new VideoRecvThread(channel, true, this);
                channel.threadRecvVideo.setCheckIFrame(dropNonIFrames);
                channel.threadRecvVideo.start();
            }
            if (channel.threadDecVideo == null) {
                // Records at decode start whether a view is bound; bindMonitor does not update
                // this flag afterwards.
                noMonitorFlag = channel.getmTextureView() == null;
                channel.threadDecVideo = new SoftwareVideoDecodeThread(channel, this);
                channel.threadDecVideo.start();
            }
        } else if (channel.threadMediaCodecRecvVideo == null) {
            channel.threadMediaCodecRecvVideo = new MediaCodecVideoRecvThread(channel, true, this);
            channel.threadMediaCodecRecvVideo.setDropNonIFrames(dropNonIFrames);
            channel.threadMediaCodecRecvVideo.start();
        }
    }

    /** Stops the channel's video threads; the receive thread tells the device to stop streaming. */
    public void TK_stopShow(int avChannel, boolean sendStopCmd) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null) {
            return;
        }
        // Each thread is asked to stop and its field cleared; none is waited for here.
        if (channel.threadRecvVideo != null) {
            channel.threadRecvVideo.stopReceiving(sendStopCmd);
            channel.threadRecvVideo = null;
        }
        if (channel.threadMediaCodecRecvVideo != null) {
            channel.threadMediaCodecRecvVideo.stopRecv(sendStopCmd);
            channel.threadMediaCodecRecvVideo = null;
        }
        if (channel.threadDecVideo != null) {
            channel.threadDecVideo.requestStop();
            channel.threadDecVideo = null;
        }
    }

    /** Draws the channel's soft-decoded pictures on this monitor. */
    public void bindMonitor(VideoMonitor monitor, int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            // mIsChanged is set to true here, and unbindMonitor clears the view but leaves the
            // flag alone.
            channel.setmTextureView(monitor);
            channel.setmIsChanged(true);
        }
    }

    public void unbindMonitor(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            channel.setmTextureView(null);
        }
    }

    public void setHardSnapshot(IHardSnapshot snapshot, int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            channel.mIHardSnapshot = snapshot;
        }
    }

    /**
     * Asks the default channel's decoder to save the next picture to path and waits for it; true
     * when the file was written.
     */
    public boolean getSnapShotImage(String path) {
        AVChannel channel = getAVChannel(DEFAULT_AV_CHANNEL);
        // Needs a started default channel with a handler from setHardSnapshot; otherwise false at
        // once, without waiting.
        if (channel == null || channel.mIHardSnapshot == null) {
            return false;
        }
        // The old file is deleted first, so a leftover from an earlier snapshot cannot make the
        // size check pass.
        new File(path).delete();
        channel.snapPath = path;
        channel.isSnapshot = true;
        // Polls every 100 ms for up to 50 rounds, about five seconds, and stops early once
        // isSnapshot is cleared.
        for (int i = 0; i < 50 && channel.isSnapshot; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Cleared on timeout as well, so a request that was not served does not stay pending.
        channel.isSnapshot = false;
        // Success is judged only by a non-empty file; File.length is 0 for a missing file.
        return new File(path).length() > 0;
    }

    /** Sets the decode pacing: an extra delay per frame and the most video to keep cached (ms). */
    public void TK_setDecodeDelayTime(int avChannel, long delayTime, long maxDelayTime) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            channel.customSleepTime = delayTime;
            channel.maxVideoCacheTime = maxDelayTime;
        }
    }

    // ───────────── recording ─────────────

    /** Starts writing the channel's received frames to a file in the temporary directory. */
    public boolean startRecord(int avChannel) {
        // False for a channel not started or one already recording, before any file is made.
        if (getAVChannel(avChannel) == null || recorders.containsKey(avChannel)) {
            return false;
        }
        // Example: device UID U on channel 0 at millisecond time t gives U_0_t.mjpeg in
        // java.io.tmpdir.
        File file = new File(System.getProperty("java.io.tmpdir"), devUID + "_" + avChannel + "_" + System.currentTimeMillis() + ".mjpeg");
        try {
            // If the Recorder constructor throws IOException nothing enters the map, so
            // startRecord can be retried.
            recorders.put(avChannel, new Recorder(file.getPath(), getAVChannel(avChannel)));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "startRecord: " + e);
            return false;
        }
    }

    /** Stops the channel's recording; returns its recorder, or null when none was running. */
    public Recorder stopRecord(int avChannel) {
        // remove makes a second stop return null and stop nothing.
        Recorder recorder = recorders.remove(avChannel);
        if (recorder != null) {
            recorder.stop();
        }
        return recorder;
    }

    public Recorder getVideoRecorder(int avChannel) {
        return recorders.get(avChannel);
    }

    // ───────────── audio ─────────────

    /** Starts receiving and decoding the channel's audio; it is played while enable is set. */
    public void setSoundToPhoneMute(boolean enable) {
        // Always the default channel, whatever channel the caller means.
        AVChannel channel = getAVChannel(DEFAULT_AV_CHANNEL);
        if (channel == null) {
            return;
        }
        // Receive and decode threads are made and started together the first time; later calls
        // only change the play flag.
        if (channel.threadRecvAudio == null) {
            channel.threadRecvAudio = new RecvAudioThread(channel, this);
            channel.threadDecodeAudio = new AudioDecodeThread(channel, this);
            channel.threadRecvAudio.start();
            channel.threadDecodeAudio.start();
        }
        channel.threadDecodeAudio.setPlayAudio(enable);
    }

    public void stopSoundToPhone(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null || channel.threadRecvAudio == null) {
            return;
        }
        // Each field is nulled after its stop request, so the next setSoundToPhoneMute builds
        // fresh threads; nulling mThreadPlayAudio ends the play loop.
        channel.threadRecvAudio.stopRunning();
        channel.threadRecvAudio = null;
        channel.threadDecodeAudio.requestStop();
        channel.threadDecodeAudio = null;
        channel.mThreadPlayAudio = null;
    }

    /** Starts talking to the device on the default channel; mute keeps the captured sound local. */
    public void setSoundToDeviceMute(boolean mute) {
        AVChannel channel = getAVChannel(DEFAULT_AV_CHANNEL);
        if (channel == null) {
            return;
        }
        // Updated on every call, even when the send thread already runs.
        channel.sendAudio = mute;
        if (channel.threadSendAudio == null) {
            channel.threadSendAudio = new AudioSendThread(channel, this, false, 640);
            channel.threadSendAudio.start();
        }
    }

    public void stopSoundToDevice(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null || channel.threadSendAudio == null) {
            return;
        }
        channel.threadSendAudio.stopThread();
        channel.threadSendAudio = null;
    }

    void setAudioListenState(int state) {
        audioListenState = state;
    }

    /** Sets the format of the audio sent to the device on the channel. */
    public void TK_setAudioSpeakFormats(int avChannel, int codecId, int sampleRate, int bitsPerSample, int channels) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel == null) {
            return;
        }
        channel.isCustomFormat = true;
        channel.mAudioSpeakCodec = codecId;
        // Stores the matching index from sampleRateIndex rather than the rate in Hz.
        channel.setSampleRate(sampleRateIndex(channel, sampleRate));
        // Example: bitsPerSample 16 gives audioFormat 1, and 8 or any other value gives 0.
        channel.audioFormat = bitsPerSample == 16 ? 1 : 0;
        channel.channelConfig = channels == 2 ? 1 : 0;
    }

    private static int sampleRateIndex(AVChannel channel, int sampleRate) {
        // Searches indexes 8 down to 1, and the first match from the top wins; 0 means no match,
        // and index 0 itself is never tested.
        for (int i = 8; i > 0; i--) {
            if (channel.getAudioProcess().audioCodecConfig.sampleRateFor(i) == sampleRate) {
                return i;
            }
        }
        return 0;
    }

    public void TK_setAudioInputCodecId(int avChannel, int codecId) {
        AVChannel channel = getAVChannel(avChannel);
        if (channel != null) {
            channel.mAudioSpeakCodec = codecId;
        }
    }

    /** The codec of the audio sent to the device, or -1 for an unknown channel. */
    public int TK_getAudioInputCodecId(int avChannel) {
        // -1 tells an unknown channel apart from a real codec id.
        AVChannel channel = getAVChannel(avChannel);
        return channel == null ? -1 : channel.mAudioSpeakCodec;
    }

    /** The codec of the audio received from the device, or -1 for an unknown channel. */
    public int TK_getAudioOutputCodecId(int avChannel) {
        AVChannel channel = getAVChannel(avChannel);
        return channel == null ? -1 : channel.mAudioListenerCodec;
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public void setAudioRecord(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }

    // ───────────── listeners ─────────────

    public void TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        // A listener already present, as List.contains judges it by equals, is not added twice;
        // the other register methods keep the same rule.
        if (!simpleIOTCListeners.contains(listener)) {
            simpleIOTCListeners.add(listener);
        }
    }

    public void TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        simpleIOTCListeners.remove(listener);
    }

    public void TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
        if (!simpleVideoDataListeners.contains(listener)) {
            simpleVideoDataListeners.add(listener);
        }
    }

    public void TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
        simpleVideoDataListeners.remove(listener);
    }

    /**
     * These getters return the live lists, not copies, so changes made through them alter
     * registration.
     */
    public List<IRegisterIOTCListener> getIOTCListeners() {
        return iotcListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterIOTCListener> getSimpleIOTCListeners() {
        return simpleIOTCListeners;
    }

    public List<IRegisterVideoDataListener> getVideoDataListeners() {
        return videoDataListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterVideoDataListener> getSimpleVideoDataListeners() {
        return simpleVideoDataListeners;
    }

    public List<InterfaceCtrl.SimpleKYSDKListener> getSimpleKYSDKListeners() {
        return simpleKYSDKListeners;
    }

    public List<InterfaceCtrl.OnDecoderYuvListener> getDecoderYuvListeners() {
        return decoderYuvListeners;
    }

    public List<InterfaceCtrl.OnDecoderRgbListener> getDecoderRgbListeners() {
        return decoderRgbListeners;
    }

    public List<InterfaceCtrl.SimpleIRegisterRDTListener> getRdtListeners() {
        return rdtListeners;
    }

    public InterfaceCtrl.OnDecodeListener getOnDecodeListener() {
        return onDecodeListener;
    }

    public InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
        return simpleOnDecodeListener;
    }

    public InterfaceCtrl.SimpleIRegisterFrameInfoListener getFrameDataInfoListener() {
        return frameDataInfoListener;
    }

    public InterfaceCtrl.SimpleIRegisterFrameInfoListener getSimpleFrameDataInfoListener() {
        return simpleFrameDataInfoListener;
    }

    public InterfaceCtrl.OnSnapshotListener getSnapshotListener() {
        return snapshotListener;
    }

    public InterfaceCtrl.OnSnapshotListener getSimpleSnapshotListener() {
        return simpleSnapshotListener;
    }

    public InterfaceCtrl.OnAudioListener getOnAudioListener() {
        return onAudioListener;
    }

    public InterfaceCtrl.OnAudioListener getSimpleOnAudioListener() {
        return simpleOnAudioListener;
    }

    public InterfaceCtrl.OnAudioOutputListener getAudioOutputListener() {
        return audioOutputListener;
    }

    public InterfaceCtrl.OnAudioOutputListener getExtraAudioOutputListener() {
        return extraAudioOutputListener;
    }

    // ───────────── RDT file transfer ─────────────

    private final RdtController rdtController = new RdtController(this);

    public void TK_registerRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
        if (!rdtListeners.contains(listener)) {
            rdtListeners.add(listener);
        }
    }

    public void TK_unregisterRDTListener(InterfaceCtrl.SimpleIRegisterRDTListener listener) {
        rdtListeners.remove(listener);
    }

    public void TK_initRDT() {
        // Every RDT method here delegates to the one controller created with this camera.
        rdtController.initRDT();
    }

    public void TK_createRDT(int channel) {
        rdtController.createRDT(channel);
    }

    public void TK_connectRDT(int channel) {
        rdtController.connectRDT(channel);
    }

    public void TK_destroyRDT() {
        rdtController.destroyRDT();
    }

    public void TK_createExitRDT() {
        rdtController.createExitRDT();
    }

    public void TK_exitRDT() {
        rdtController.exitRDT();
    }

    /** Downloads fileSize bytes from the RDT channel into the file at path. */
    public void TK_downloadRDTData(String path, int fileSize) {
        rdtController.downloadData(path, fileSize);
    }

    /** Reads the device's face records, saving each picture as dir/familiarId/faceId.png. */
    public void TK_startFaceRead(String dir) {
        rdtController.startFaceRead(dir);
    }

    public void TK_writeRDTData(byte[] data) {
        rdtController.writeData(data);
    }

    // ───────────── session state used by the threads ─────────────

    public String getDevUID() {
        return devUID;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setIsUseAuthkey(byte isUseAuthkey) {
        this.isUseAuthkey = isUseAuthkey;
    }

    /**
     * Returns the shared array itself, so a write by any holder changes what CameraManager reports
     * as resend.
     */
    public int[] getResend() {
        return resend;
    }

    /**
     * Both lock objects are handed out for other classes; no method in this class synchronises on
     * them.
     */
    public Object getSessionLock() {
        return sessionLock;
    }

    public Object getWaitLock() {
        return waitLock;
    }

    public int getVideoFrameCount() {
        return videoFrameCount;
    }

    public void setVideoFrameCount(int count) {
        videoFrameCount = count;
    }

    public int getTotalFrameCount() {
        return totalFrameCount;
    }

    public void setTotalFrameCount(int count) {
        totalFrameCount = count;
    }

    public int getFrameCountInPeriod() {
        return frameCountInPeriod;
    }

    public void setFrameCountInPeriod(int count) {
        frameCountInPeriod = count;
    }

    public void setPeriodStatistic(int value) {
        periodStatistic = value;
    }

    public long getIpCamStartTime() {
        return ipCamStartTime;
    }

    public void setIpCamStartTime(long time) {
        ipCamStartTime = time;
    }

    /**
     * TK_startShow sets it when it starts a decode thread, and setNoMonitorFlag can overwrite it
     * at any time.
     */
    public boolean getNoMonitorFlag() {
        return noMonitorFlag;
    }

    public void setNoMonitorFlag(boolean flag) {
        noMonitorFlag = flag;
    }
}
