/*
 * Runs a per-channel software video decoding loop: it pulls AVFrames from the channel's decode
 * queue, drops frames when the cache grows too large, and decodes the rest with an FFmpeg instance
 * onto a Surface built from the channel's TextureView, pacing itself with short sleeps. JPEG
 * pieces (codec id 0x4F) that arrive split are held and joined before decoding. After each decoded
 * picture it updates frame counters, takes a pending snapshot, notifies the registered listeners
 * and feeds the channel's video recorder. setDecodeMode, startAVFilter and requestStop only set
 * fields that the loop reads later. The loop ends when stopped or when the channel points to
 * another decode thread, and then frees the decoder and the surface.
 */
package com.tutk.IOTC;

import android.view.Surface;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

import java.util.ArrayList;
import java.util.List;

import logging.HexUtil;
import logging.Logger;

public class SoftwareVideoDecodeThread extends Thread {

    private final String debugTag = "Debug_ThreadDecodeVideo" + SoftwareVideoDecodeThread.class.getSimpleName();

    private final String logTag = "IOTCamera_ThreadDecodeVideo";
    private final AVChannel avChannel;
    /**
     * Read by run: modes 0 and 2 fetch RGB after each decode, mode 2 passes that RGB to the RGB
     * listener, and mode 3 passes the decoded buffer instead. It reaches FFmpeg only when the
     * decoder is initialised, so a change takes effect at the next decoder init.
     */
    private int decodeMode = 0;
    private final Camera camera;

    public SoftwareVideoDecodeThread(AVChannel av, Camera camera) {
        avChannel = av;
        this.camera = camera;
    }

    public void setDecodeMode(int nDecodeMode) {
        decodeMode = nDecodeMode;
    }

    /**
     * Only run waits on this monitor, for up to 4 ms while the queue is empty, so requestStop can
     * wake it at once.
     */
    private final Object lock = new Object();

    private volatile boolean running = true;

    /**
     * The flag is cleared before notifying, so the woken loop sees running as false when it
     * rechecks its condition.
     */
    public void requestStop() {
        running = false;
        synchronized (lock) {
            // 通知等待线程
            lock.notify();
        }
    }

    private String filterCmd;
    private boolean isStartFilter = false;
    private boolean isWillStartfilter = false;

    /**
     * Only records the request; the decode thread applies it to FFmpeg before decoding its next
     * frame and then clears isWillStartfilter, so a second call before that frame replaces the
     * first.
     */
    public void startAVFilter(String cmdFilter, boolean isStart) {
        filterCmd = cmdFilter;
        isStartFilter = isStart;
        isWillStartfilter = true;
        Logger.debug("tutk_ffmpeg", " TK_startAVFilter      startAVFilter   cmdFilter:" + filterCmd + "   ,isStartFilter:" + isStart);
    }

    private Camera.DecodeState decodeState = Camera.DecodeState.DEFAULT;

    /**
     * Set by the JPEG path; when true and a joined buffer exists, the joined buffer is decoded
     * instead of the current frame's data.
     */
    private boolean needReassembly;
    private byte[] mResultBuffer = null;
    /**
     * Running sum of the held pieces' frame sizes, used as the length of the joined buffer.
     */
    private int mResultCount = 0;
    private String jpegHeadStr = "ffd8";
    private String jpegTailStr = "ffd9";
    /**
     * Pieces held in arrival order; they are copied end to end into mResultBuffer and cleared
     * after that buffer is decoded.
     */
    private List<byte[]> jpegPieces = new ArrayList<>();

    @Override
    public void run() {
        Logger.debug(logTag, "AVChannel:" + avChannel.getChannel() + ",===ThreadSoftwareDecodeVideo start=== " + avChannel.getChannel());
        // Only the last registered YUV and RGB listeners are kept. They are read once here, so
        // listeners added after the thread starts are not seen by this loop.
        InterfaceCtrl.OnDecoderYuvListener mOnDecoderYuvListener = null;
        for (InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener : this.camera.getDecoderYuvListeners()) {
            mOnDecoderYuvListener = onDecoderYuvListener;
        }
        InterfaceCtrl.OnDecoderRgbListener mOnDecoderRgbListener = null;
        for (InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener : this.camera.getDecoderRgbListeners()) {
            mOnDecoderRgbListener = onDecoderRgbListener;
        }
        // Frame counters start from zero for this decoding session.
        this.camera.setFrameCountInPeriod(0);
        avChannel.VideoFPS = 0;
        long lastTime = 0;

        // Estimated milliseconds between two frames. It keeps its previous value while VideoAllFPS
        // is 0, so it stays 0 until a rate is known.
        int sleep = 0;
        // 上一帧处理超出32毫秒的部分，下一次休眠时扣除
        int overrunTime = 0;
        FFmpeg ffmpeg = new FFmpeg();
        int[] realSize = new int[2];
        Surface surface = null;

        // Assigning another thread to avChannel.threadDecVideo ends this loop just as requestStop
        // does.
        while (running && this == avChannel.threadDecVideo) {
            int cacheCount = avChannel.videoDecodeFrameQueue.size();
            AVFrame avFrame;
            if (cacheCount > 0) {

                avFrame = avChannel.videoDecodeFrameQueue.dequeue();

                if (avFrame != null) {
                    int frameSize = avFrame.getFrmSize();
                    // Frames dropped here still reach both decode listeners with the dropped flags
                    // set, and they skip the frmData cleanup at the end of the iteration.
                    if (decodeState == Camera.DecodeState.START) {
                        boolean isIFrame = avFrame.isIFrame();
                        if (!isIFrame && avFrame.getCodecId() != 0x4F) {
                            if (this.camera.getOnDecodeListener() != null) {
                                this.camera.getOnDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, isIFrame, true);
                            }
                            if (this.camera.getSimpleOnDecodeListener() != null) {
                                this.camera.getSimpleOnDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, isIFrame, true);
                            }
                            continue;
                        }
                    }

                    //----算每两帧之间大概间隔的时间
                    int videoAllFPS = avChannel.VideoAllFPS;
                    if (videoAllFPS != 0) {
                        // Capped at 66 ms. For example, 25 fps gives 1000/25 = 40, while 10 fps
                        // gives 100, which is cut to 66.
                        sleep = Math.min(66, 1000 / videoAllFPS);
                    }
                    //----( 数据缓存总几帧 ) * 每帧大概间隔的时间  = 数据缓存总时间（近似值）
                    int cacheTime = cacheCount * sleep;
                    //----1000 - 缓存时间 - 两帧间隔时间
                    int differTime = 1000 - cacheTime - sleep;
                    if (avChannel.getAudioTrack() != null) {
                        // Audio still buffered lengthens the allowed video delay, so video is
                        // dropped later when audio is also behind.
                        differTime += avChannel.getAudioTrack().getCacheTime();
                    }
                    if ((differTime < 0) && !avFrame.isIFrame() && cacheTime > avChannel.maxVideoCacheTime) {
                        //再次起播
                        decodeState = Camera.DecodeState.START;
                        Logger.debug(debugTag, "AVChannel:" + avChannel.getChannel() + " ,每帧同步时间小于0，并且是P帧，视频缓存总时间大于1.5秒，就触发丢帧机制");
                        continue;
                    }
                    decodeState = Camera.DecodeState.DEFAULT;
                    // The decoder and surface are rebuilt only when the view has a SurfaceTexture
                    // and the channel flags a change. The old decoder is released before the
                    // surface it drew to, and the new decoder uses the current frame's codec.
                    if (((avChannel.getmTextureView() != null) && (avChannel.getmTextureView().getSurfaceTexture() != null) && avChannel.ismIsChanged())) {
                        //----更新View的状态
                        avChannel.setmIsChanged(false);
                        if (surface != null) {
                            ffmpeg.release();
                            surface.release();
                        }
                        surface = new Surface(avChannel.getmTextureView().getSurfaceTexture());
                        Logger.debug(logTag, "AVChannel:" + avChannel.getChannel() + ",---开始解码--- CodecId:" + avFrame.getCodecId());
                        ffmpeg.initDecoder(avFrame.getCodecId());
                        ffmpeg.setDecodeMode(decodeMode);
                        ffmpeg.setSurface(surface);
                    }

                    // Starts a decoder with no surface attached when the flag is set; the flag is
                    // cleared so this runs once per request.
                    if (camera.getNoMonitorFlag()) {
                        camera.setNoMonitorFlag(false);
                        ffmpeg.initDecoder(avFrame.getCodecId());
                        ffmpeg.setDecodeMode(decodeMode);
                        Logger.debug(logTag, "AVChannel:" + avChannel.getChannel() + ",--开始解码 No Monitor--");
                    }

                    if (isWillStartfilter) {
                        isWillStartfilter = false;
                        int filterResult = ffmpeg.startAVFilter(filterCmd, isStartFilter);
                        Logger.debug(logTag, "startAVFilter  -bb:" + filterResult);
                    }

                    //------------------ 设备jpeg数据的分包和重组 ------------------
                    if (avFrame.getCodecId() == 0x4F) {
                        //头部2字节（十六进制）
                        String head = HexUtil.toHexString(avFrame.frmData).substring(0, 4);
                        //尾部2字节（十六进制）
                        String end = HexUtil.toHexString(avFrame.frmData).substring(HexUtil.toHexString(avFrame.frmData).length() - 4);

                        Logger.debug(logTag, "no = " + (avFrame.getFrmNo()) + ", head = " + head +
                                ", end = " + end + ", size = " + avFrame.getFrmSize());

                        // A piece that both starts with ffd8 and ends with ffd9 is decoded as it
                        // is. A piece that only starts with ffd8 is held and skips decoding, and
                        // so does a piece with neither marker that follows held pieces. A tail
                        // piece is appended and triggers assembly of what is held. A piece with
                        // neither marker while nothing is held is decoded as it is.
                        if (jpegHeadStr.equals(head) && jpegTailStr.equals(end)) {
                            // A complete JPEG in one frame needs no joining, so the current
                            // frame's data is decoded below.
                            this.needReassembly = false;
                        } else {
                            this.needReassembly = true;

                            if (jpegHeadStr.equals(head)) {
                                jpegPieces.add(avFrame.frmData);
                                mResultCount += frameSize;
                                continue;
                            } else {
                                if (jpegTailStr.equals(end)) {
                                    jpegPieces.add(avFrame.frmData);
                                    mResultCount += frameSize;
                                } else if (jpegPieces.size() > 0) {
                                    jpegPieces.add(avFrame.frmData);
                                    mResultCount += frameSize;
                                    continue;
                                }

                                //SDK收包返回了尾包或者丢包，开始解码
                                if (jpegPieces.size() > 0 && mResultCount > 0) {
                                    mResultBuffer = new byte[mResultCount];
                                    int offset = 0;
                                    for (int index = 0; index < jpegPieces.size(); index++) {
                                        byte[] tmpByte = jpegPieces.get(index);
                                        System.arraycopy(tmpByte, 0, mResultBuffer, offset, tmpByte.length);
                                        offset += tmpByte.length;
                                    }
                                }
                            }
                        }
                    }

                    // A frame whose reported size is 0 skips decoding and recording, but its
                    // frmData is still cleared below.
                    if (frameSize > 0) {
                        long t0 = System.currentTimeMillis();
                        byte[] buf = null;
                        // After a joined buffer is decoded, the pieces, buffer and count are reset
                        // so the next head piece starts a new picture.
                        if (this.needReassembly && mResultBuffer != null && mResultBuffer.length > 0) {
                            buf = ffmpeg.decode(mResultBuffer, mResultBuffer.length, realSize);
                            jpegPieces.clear();
                            mResultBuffer = null;
                            mResultCount = 0;
                        } else {
                            buf = ffmpeg.decode(avFrame.frmData, avFrame.frmData.length, realSize);
                        }

                        // The decoder writes width and height into realSize. A positive width is
                        // the success flag sent to the listeners, and both values must be positive
                        // for the work that follows.
                        this.avChannel.mVideoWith = realSize[0];
                        this.avChannel.mVideoHeight = realSize[1];

                        if (this.camera.getOnDecodeListener() != null) {
                            this.camera.getOnDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), this.avChannel.mVideoWith > 0, false, avFrame.isIFrame(), true);
                        }

                        if (this.camera.getSimpleOnDecodeListener() != null) {
                            this.camera.getSimpleOnDecodeListener().onDecodeResult(this.camera, this.avChannel.getChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), this.avChannel.mVideoWith > 0, false, avFrame.isIFrame(), true);
                        }

                        byte[] rgb = null;
                        if (avChannel.mVideoWith > 0 && avChannel.mVideoHeight > 0) {
                            if (decodeMode == 0 || decodeMode == 2) {
                                rgb = ffmpeg.getRgbData(null, null, null,
                                        avChannel.mVideoWith, avChannel.mVideoHeight, true);
                            }

                            //----截图
                            if (avChannel.isSnapshot && (avChannel.mIHardSnapshot != null)) {
                                // Long.MAX_VALUE is passed as the second argument together with
                                // the decoded width and height.
                                boolean snapshotResult = avChannel.mIHardSnapshot.hardSnapshot(avChannel.snapPath, Long.MAX_VALUE,
                                        avChannel.mVideoWith, avChannel.mVideoHeight);
                                Logger.debug(logTag, "AVChannel:" + avChannel.getChannel() + ",软解截图  getSimpleCameraListener:" + (camera.getSimpleSnapshotListener() == null) +
                                        "    OnSnapshotComplete()   b:" + snapshotResult + ",   mVideoWith:" + avChannel.mVideoWith + "    mVideoHeight:" + avChannel.mVideoHeight);

                                if (snapshotResult) {
                                    if (camera.getSnapshotListener() != null) {
                                        camera.getSnapshotListener().OnSnapshotComplete();
                                    }
                                    if (camera.getSimpleSnapshotListener() != null) {
                                        camera.getSimpleSnapshotListener().OnSnapshotComplete();
                                    }
                                }

                                //----快照后复位
                                avChannel.isSnapshot = false;
                            }

                            //----休眠的时间 = 每两帧的间隔 - 本次转换时间，延长音频/缓冲
                            long successCostTime = System.currentTimeMillis() - t0;
                            // Sleeps only after a decode of 32 ms or less; a slower decode stores
                            // its excess in overrunTime, which the next sleep deducts when a frame
                            // rate is known.
                            if (successCostTime <= 32) {
                                if (differTime > 0) {
                                    int sleepTime = 0;
                                    int currentAllFPS = avChannel.VideoAllFPS;
                                    if (currentAllFPS == 0) {
                                        sleepTime = (int) (differTime - successCostTime);
                                    } else {
                                        // Example: differTime 560, 25 fps, 10 ms decode and 5 ms
                                        // overrun give 560/25 - 10 - 5 = 7 ms, which is at most
                                        // sleep (40). With no rate the whole differTime minus the
                                        // decode time is used, capped the same way.
                                        sleepTime = (int) (differTime / currentAllFPS - successCostTime) - overrunTime;
                                        overrunTime = 0;
                                    }
                                    if (sleepTime >= 0) {
                                        sleepTime = Math.min(sleepTime, sleep);
                                    } else {
                                        sleepTime = 0;
                                    }
                                    // customSleepTime is added after the cap, and the total is
                                    // clamped to 0 if it comes out negative.
                                    sleepTime += avChannel.customSleepTime;
                                    if (sleepTime < 0) {
                                        sleepTime = 0;
                                    }

                                    try {
                                        sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Example: a 45 ms decode stores 13, and no sleep happens this
                                // frame.
                                overrunTime = (int) (successCostTime - 32);
                            }

                            avChannel.VideoFPS++;

                            this.camera.setTotalFrameCount(this.camera.getTotalFrameCount() + 1);
                            this.camera.setFrameCountInPeriod(this.camera.getFrameCountInPeriod() + 1);

                            // The listeners below run on this decode thread, so time they take
                            // delays the next frame beyond the computed sleep.
                            for (IRegisterIOTCListener mIRegisterIOTCListener : this.camera.getIOTCListeners()) {
                                mIRegisterIOTCListener.receiveFrameData(this.camera, this.avChannel.getChannel(), this.avChannel.mVideoWith, this.avChannel.mVideoHeight, avFrame.isIFrame());
                            }

                            for (InterfaceCtrl.SimpleIRegisterIOTCListener mSimpleIRegisterIOTCListener : this.camera.getSimpleIOTCListeners()) {
                                mSimpleIRegisterIOTCListener.receiveFrameData(this.camera, this.avChannel.getChannel(), this.avChannel.mVideoWith, this.avChannel.mVideoHeight, avFrame.isIFrame());
                            }

                            for (IRegisterVideoDataListener mIRegisterVideoDataListener : this.camera.getVideoDataListeners()) {
                                // Both the compressed frame data and the decoder output are
                                // passed, so a listener gets the data before and after decoding.
                                mIRegisterVideoDataListener.onReceiveVideoData(this.camera, this.avChannel.getChannel(), avFrame.frmData, buf, avFrame.getTimeStamp(), avFrame.isIFrame());
                            }

                            for (InterfaceCtrl.SimpleIRegisterVideoDataListener mSimpleIRegisterVideoDataListener : this.camera.getSimpleVideoDataListeners()) {
                                mSimpleIRegisterVideoDataListener.onReceiveVideoData(this.camera, this.avChannel.getChannel(), avFrame.frmData, buf, avFrame.getTimeStamp(), avFrame.isIFrame());
                            }

                            for (InterfaceCtrl.SimpleKYSDKListener mSimpleKYSDKListener : this.camera.getSimpleKYSDKListeners()) {
                                mSimpleKYSDKListener.TK_UpdateDecodedSuccess(this.camera, this.avChannel.getChannel(), avFrame.isIFrame(), false, true);
                            }

                            if (mOnDecoderYuvListener != null) {
                                mOnDecoderYuvListener.outputDecodeVideoYUVData(this.camera, buf, this.avChannel.mVideoWith, this.avChannel.mVideoHeight, avFrame.getTimeStamp(), this.avChannel.getChannel());
                            }

                            if (mOnDecoderRgbListener != null) {
                                if (decodeMode == 3) {
                                    // Mode 3 hands over the decoder output buffer, while mode 2
                                    // hands over the RGB fetched above; other modes send nothing
                                    // to this listener.
                                    mOnDecoderRgbListener.outputDecodeVideoRGBData(this.camera, buf, this.avChannel.mVideoWith, this.avChannel.mVideoHeight, avFrame.getTimeStamp(), this.avChannel.getChannel(), true);
                                } else if (decodeMode == 2) {
                                    mOnDecoderRgbListener.outputDecodeVideoRGBData(this.camera, rgb, this.avChannel.mVideoWith, this.avChannel.mVideoHeight, avFrame.getTimeStamp(), this.avChannel.getChannel(), true);
                                }
                            }

                            // 每分钟重置一次统计
                            long currentTime = System.currentTimeMillis();
                            // lastTime starts at 0, so the first decoded frame resets the period
                            // statistics, and later resets happen about once a minute.
                            if (currentTime - lastTime > 1000 * 60) {
                                this.camera.setPeriodStatistic(0);
                                this.camera.setFrameCountInPeriod(0);
                                lastTime = currentTime;
                            }
                        } else {
                            // The decode produced no usable size, so the KY listeners are told the
                            // frame failed.
                            for (InterfaceCtrl.SimpleKYSDKListener mSimpleKYSDKListener : this.camera.getSimpleKYSDKListeners()) {
                                mSimpleKYSDKListener.TK_UpdateDecodedSuccess(this.camera, this.avChannel.getChannel(), avFrame.isIFrame(), false, false);
                            }
                        }

                        if (this.camera.getVideoRecorder(this.avChannel.getChannel()) != null) {
                            if (this.camera.getVideoRecorder(this.avChannel.getChannel()).isRecording()) {
                                // Frames whose codec id is none of these four are recorded as
                                // their compressed data with the frame's own key-frame flag.
                                // Frames with one of these ids are recorded from the decoded
                                // buffer, and only when decoding returned one.
                                if (avFrame.getCodecId() != 0x4F && avFrame.getCodecId() != 0x4C && avFrame.getCodecId() != 0x51 && avFrame.getCodecId() != 0x52) {
                                    this.camera.getVideoRecorder(this.avChannel.getChannel()).recordVideoFrame(avFrame.frmData, frameSize, avFrame.isIFrame(), this.avChannel.useLocalTimestamp ? System.currentTimeMillis() : avFrame.getTimeStamp());
                                } else if (buf != null) {
                                    // Every decoded 0x4F picture is recorded as a key frame.
                                    if (avFrame.getCodecId() == 0x4F)
                                        this.camera.getVideoRecorder(this.avChannel.getChannel()).recordVideoFrame(buf, buf.length, true, this.avChannel.useLocalTimestamp ? System.currentTimeMillis() : (avFrame.getTimeStamp()));
                                    else
                                        this.camera.getVideoRecorder(this.avChannel.getChannel()).recordVideoFrame(buf, buf.length, avFrame.isIFrame(), this.avChannel.useLocalTimestamp ? System.currentTimeMillis() : avFrame.getTimeStamp());
                                }
                            } else if (avFrame.getCodecId() != 0x4F && avFrame.getCodecId() != 0x4C && avFrame.getCodecId() != 0x51) {
                                avFrame.getCodecId();
                            }
                        }
                    }
                    // Dropping the reference lets the frame data be collected once this frame is
                    // done; held JPEG pieces stay in jpegPieces until they are joined.
                    avFrame.frmData = null;
                }
            } else {
                if (decodeState == Camera.DecodeState.READY) {
                    decodeState = Camera.DecodeState.START;
                }
                try {
                    synchronized (lock) {
                        lock.wait(4);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The surface exists only if a TextureView was attached, while the decoder is always
        // released. Clearing the view and size afterwards leaves the channel with no stale picture
        // size.
        if (surface != null) {
            surface.release();
        }
        ffmpeg.release();
        avChannel.setmTextureView(null);
        avChannel.mVideoWith = 0;
        avChannel.mVideoHeight = 0;
        System.gc();
        Logger.debug(logTag, "AVChannel:" + avChannel.getChannel() + ",===ThreadSoftwareDecodeVideo exit=== " + avChannel.getChannel());

    }

}
