/*
 * Shows one camera channel's live video on a TextureView, either through a MediaCodec decoder
 * thread or by drawing FFmpeg YUV frames, and saves the shown picture as a JPEG. The camera is
 * bound to the view once two things have happened: the texture is available and TK_attachCamera
 * has run. Whichever of the two comes last does the binding, and both paths check the same pair of
 * flags. Frames arrive through the registered IOTC listener. Software frames only flip state
 * flags, while each hard-decode frame on the attached channel may start a decoder thread or
 * restart the stream. The surfaceAvailable flag doubles as a start gate: starting a decoder clears
 * it, and only stopDecoding sets it again, which detach, texture destruction, restart and the soft
 * fallback all call.
 */
package com.tutk.IOTC;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * VideoMonitor：基于 TextureView 的监控视频显示控件，负责视频渲染、解码与抓拍。
 * <p>不论是 Hard Decode（MediaCodec 硬解）还是 Software Decode（FFmpeg 软解），
 * SDK 内部均统一绘制到 TextureView 上。
 */
public class VideoMonitor extends TextureView {
    private final String tag = "VideoMonitor";

    private Camera camera;
    private Context context;
    private Surface surface;
    /**
     * The value -1 means no channel is attached. Hard-decode frames are matched against this
     * value, so all of them are dropped while it is -1.
     */
    private int avChannel = -1;
    private int frameIndex = 0;

    /**
     * Decoded size, set only through the protected setters. The hard-decode snapshot path refuses
     * to run while either dimension is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    // ── Surface 生命周期 ───────────────────
    private boolean surfaceAvailable = false;  // Surface 是否可用
    /**
     * Set on texture destruction and cleared when a texture becomes available again.
     * startMediaDecode does nothing while it is set.
     */
    private boolean surfaceDestroyed = false;  // Surface 是否已销毁

    // ── 解码状态 ───────────────────────────
    private boolean startDecode = false;    // 解码是否已启动
    /**
     * Set by the first software frame and cleared whenever a hard decoder starts. The snapshot
     * methods use it to choose which size check they apply.
     */
    private boolean runSoftwareDecode = false;  // 当前是否运行软件解码路径
    private boolean ptz = true;  // 是否启用云台（PTZ）

    // 支持的编码器 MIME 类型
    private final String mimeAvc = "video/avc";
    private final String mimeMp4v = "video/mp4v-es";
    private final String mimeHevc = "video/hevc";
    private final String mimeMjpeg = "video/mjpeg";
    private final String mimeVp8 = "video/x-vnd.on2.vp8";
    private final String mimeVp9 = "video/x-vnd.on2.vp9";

    // YUV 平面数据
    private byte[] yPlane, uPlane, vPlane;

    /**
     * The hard-decode callback writes this just before calling startMediaDecode, which reads it:
     * 'P' frames select HEVC and other unhandled types select AVC.
     */
    private String mimeType = mimeAvc;  // 当前解码流的 MIME 类型

    /**
     * One MediaDecoder per view, reused: each start re-initialises it and each stopDecoding
     * releases its codec.
     */
    private MediaDecoder decodeHelper = null;

    private InterfaceCtrl.OnDecodeListener decodeListener = null;
    private InterfaceCtrl.SimpleOnDecodeListener simpleDecodeListener = null;
    private InterfaceCtrl.SimpleMonitorListener monitorListener = null;             // 监控状态监听器
    private MonitorTouchListener touchListener = null;                              // 触控手势监听器

    /**
     * Non-null only between startMediaDecode and stopDecoding. Both methods are synchronized on
     * this view.
     */
    private MediaDecodeThread decodeThread = null;

    /**
     * Created lazily by the first YUV frame and released by stopDecoding, so the next frame after
     * a stop builds a new one.
     */
    private FFmpeg ffmpeg = null;     // FFmpeg 软解引擎
    private boolean filterFlag = false;     // 滤镜参数
    /**
     * Set by startAVFilter and cleared once the filter has been handed to FFmpeg, so each request
     * is passed on once.
     */
    private boolean filterPending = false;  // 滤镜是否等待应用
    private String cmdFilter;               // 当前滤镜命令


    /**
     * Created while the view is constructed, so it posts to the looper of the constructing thread.
     * restartStream and switchToSoftDecode run their work through it.
     */
    private final Handler handler = new Handler();

    // ─────────────────────────── 构造函数 ────────────────────────────

    public VideoMonitor(Context context) {
        super(context);
        initView(context);
    }

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // ─────────────────────────── SurfaceTextureListener ──────────────────────────

    /**
     * SurfaceTextureListener：
     * <ul>
     *   <li>onSurfaceTextureAvailable — Surface 可用，创建 surface，已绑定 Camera 时将本控件设置给 Camera</li>
     *   <li>onSurfaceTextureDestroyed — Surface 销毁，停止解码，重置 channel</li>
     *   <li>onSurfaceTextureSizeChanged / onSurfaceTextureUpdated — 暂不处理</li>
     * </ul>
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        /**
         * Surface 可用回调：创建 surface，并在已绑定 Camera 时设置 TextureView。
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.debug(tag, "surfaceCreated "
                    + " isAttachCamera:" + isAttachCamera
                    + "  isViewAvailable:" + isViewAvailable
                    + "  mAVChannel:" + avChannel);
            // The view is marked available before the check below. If TK_attachCamera already ran,
            // the camera is bound here; otherwise the attach call binds it later.
            isViewAvailable = true;
            //以Texture 创建一个surface
            VideoMonitor.this.surface = new Surface(VideoMonitor.this.getSurfaceTexture());

            // Clearing surfaceDestroyed lets startMediaDecode run again after the texture has been
            // recreated.
            surfaceAvailable = true;
            surfaceDestroyed = false;

            Logger.debug(tag, "1 - isViewAvailable = " + isViewAvailable
                    + ", isAttachCamera = " + isAttachCamera + ", mCamera = " + camera);
            if (isViewAvailable && isAttachCamera && camera != null) {
                camera.bindMonitor(VideoMonitor.this, avChannel);
                Logger.debug(tag, "1 - 设置TextureView");
            }


        }

        /**
         * Surface 销毁回调：停止所有解码，重置 channel。
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            Logger.debug(tag, "surfaceDestroyed  mAVChannel:" + avChannel);
            // Decoding stops first; the surface is then marked destroyed so startMediaDecode
            // refuses to start, and the view unavailable so an attach does not bind it. With the
            // channel at -1, hard-decode frames are dropped until the next attach. The surface
            // made from the texture is released, and true lets the view release the texture.
            stopDecoding();
            surfaceDestroyed = true;
            isViewAvailable = false;
            avChannel = -1;
            if (surface != null) {
                surface.release();
                surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    private boolean isAttachCamera = false;   // Camera 是否已 attach
    private boolean isViewAvailable = false;  // Surface 是否可用
    /**
     * One-shot guard for monitorIsReady. stopDecoding and restartStream clear it, so the next
     * software frame reports ready again.
     */
    private boolean monitorReady = false;     // 是否已通知监控就绪
    // ─────────────────────────── 内部初始化 ────────────────────────────

    /**
     * initView：初始化 TextureView，设置触控监听器和 Surface 生命周期回调。
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        this.context = context;
        touchListener = new MonitorTouchListener(context, this);
        this.setOnTouchListener(touchListener);

        this.setSurfaceTextureListener(surfaceTextureListener);

        decodeHelper = new MediaDecoder();
    }

    /**
     * Camera 帧数据回调：软解时标记解码状态，硬解时按帧类型初始化 MediaCodec 或重启码流。
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        /**
         * 软解帧数据回调：标记解码已启动，首次收到时通知监控就绪。
         * @param camera 当前发送该通知的Camera对象
         * @param channel 码流通道号
         * @param videoWidth 帧宽
         * @param videoHeight 帧高
         * @param isSupportPTZ 是否支持云台
         */
        @Override
        public void receiveFrameData(Camera camera, int channel, int videoWidth, int videoHeight, boolean isSupportPTZ) {
            // Only flags change here; the frame itself is drawn when TK_displayYUV420pData is
            // called.
            if (!runSoftwareDecode) {
                runSoftwareDecode = true;
            }

            if (!startDecode) {
                startDecode = true;
            }

            // Readiness is reported at most once per decoding session. The report carries the
            // attached channel, not the callback's channel argument.
            if (!monitorReady) {
                monitorReady = true;
                if (getSimpleMonitorListener() != null) {
                    getSimpleMonitorListener().monitorIsReady(getmAVChannel(), true);
                }
            }

        }

        /**
         * 硬解相关的回调数据
         * @param camera 当前发送该通知的Camera对象
         * @param channel 码流通道号
         * @param data 待播放的原始码流
         * @param size 数据长度
         * @param fVideoTimeStamp 时间戳
         * @param data_head head
         * @param isExternData 是否存在扩展数据
         * @param frameType 数据类型
         */
        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int channel,
                                                  byte[] data, int size,
                                                  int fVideoTimeStamp, byte[] data_head,
                                                  boolean isExternData, int frameType) {
            // Frames for other channels are ignored, and so are all frames while detached (channel
            // -1).
            if (avChannel != channel) {
                return;
            }

            // Acts as the start gate: once a decoder is started it stays false, so later frames do
            // nothing until stopDecoding sets it true again.
            if (surfaceAvailable) {
                AVChannel avChannel = null;
                // 查找与当前通道号对应的 AVChannel
                for (AVChannel avChannelEntry : camera.getmAVChannels()) {
                    if (avChannelEntry.getChannel() == channel) {
                        avChannel = avChannelEntry;
                        break;
                    }
                }

                // If the camera has no AVChannel with this number, no decoder can be started for
                // the frame.
                if (avChannel == null) {
                    return;
                }
                // frameType is compared against char values: 'L', 'O', 'Q' and 'R' restart the
                // stream, 'P' starts an HEVC decoder, and any other value starts an AVC decoder.
                switch (frameType) {
                    case 'L':
                    case 'O':
                    case 'Q':
                    case 'R':
                        restartStream();
                        break;
                    case 'P':
                        mimeType = mimeHevc;
                        // The gate is closed before the start, so frames that follow do not launch
                        // a second decoder thread.
                        surfaceAvailable = false;
                        runSoftwareDecode = false;
                        startMediaDecode(avChannel);
                        break;
                    default:
                        mimeType = mimeAvc;
                        surfaceAvailable = false;
                        runSoftwareDecode = false;
                        startMediaDecode(avChannel);
                        break;
                }
            }
        }
    };

    // ─────────────────────────── 公开 API ────────────────────────────

    /**
     * 设置监控状态监听器，用于监听图像是否显示画面（即解码成功）。
     *
     * @param monitorListener 监控状态监听器
     */
    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    /**
     * 设置是否启用云台（PTZ）。
     *
     * @param enable 是否启用
     */
    public void setPTZ(boolean enable){
        this.ptz = enable;
    }

    /**
     * 重置缩放、平移、旋转矩阵到初始状态。
     */
    public void scaleReset() {
        if (touchListener != null) {
            touchListener.resetMatrix();
        }
    }

    /**
     * 设置 Transform 矩阵并重绘。
     */
    @Override
    public void setTransform(Matrix matrix) {
        // invalidate asks for a redraw so the new matrix shows without waiting for the next video
        // frame.
        super.setTransform(matrix);
        invalidate();
    }


    /**
     * 是否启用云台（PTZ）。
     */
    protected boolean getPTZ() {
        return ptz;
    }

    /**
     * 绑定 Camera 并设置 AVChannel。
     *
     * @param camera     Camera 实例
     * @param avChannel  通道号
     */
    public void TK_attachCamera(Camera camera, int avChannel) {
        // Channel and camera are stored before the listener is registered, so frames delivered
        // right after registration already match avChannel.
        this.avChannel = avChannel;
        this.camera = camera;
        this.camera.TK_registerIOTCListener(iotcListener);
        this.camera.setHardSnapshot(hardSnapshotCallback, this.avChannel);                  // 硬解抓拍
        // Decode listeners are copied only when the camera returns one. A null from the camera
        // leaves whatever this view held before.
        if (this.camera.getSimpleOnDecodeListener() != null) {
            simpleDecodeListener = this.camera.getSimpleOnDecodeListener();
        }
        if (this.camera.getOnDecodeListener() != null) {
            decodeListener = this.camera.getOnDecodeListener();
        }
        isAttachCamera = true;
        Logger.debug(tag, "2 - isViewAvailable = " + isViewAvailable
                + ", isAttachCamera = " + isAttachCamera + ", mCamera = " + this.camera);
        // isAttachCamera was just set, so this binds only if the texture is already available.
        // Otherwise onSurfaceTextureAvailable binds later.
        if (isViewAvailable && isAttachCamera) {
            camera.bindMonitor(VideoMonitor.this, avChannel);
            Logger.debug(tag, "2 - 设置TextureView");
        }

        // Gestures act on the same camera and channel as the video.
        if(touchListener != null){
            touchListener.setCamera(camera,avChannel);
        }
    }

    /**
     * 解绑 Camera（暂停/停止监控时调用）。
     */
    public void TK_deattachCamera() {
        // Frames arriving during and after the detach are dropped because the channel is -1; the
        // channel it had is the one unbound.
        int channel = avChannel;
        avChannel = -1;
        isAttachCamera = false;

        // If no camera was ever attached, only the decoding is stopped.
        if (this.camera != null) {
            this.camera.TK_unregisterIOTCListener(iotcListener);

            this.camera.unbindMonitor(channel);
            simpleDecodeListener = null;
            decodeListener = null;
        }

        // Runs after the unbind and regardless of whether a camera was attached.
        stopDecoding();
    }

    /**
     * 将软解后的 YUV 数据渲染到 TextureView。
     * <p>内部初始化 FFmpeg 实例，应用待生效的滤镜，并调用 FFmpeg.drawFrame 完成渲染。
     *
     * @param data        YUV 420 原始数据
     * @param width       视频帧宽度（像素）
     * @param height      视频帧高度（像素）
     * @param yStride     Y 平面行步长
     * @param uStride     U 平面行步长
     * @param mDecodeType 解码类型
     */
    public void TK_displayYUV420pData(byte[] data, int width, int height, int yStride, int uStride, int mDecodeType) {
        // A new FFmpeg instance takes the surface and decode type current at its creation.
        // mDecodeType values passed later have no effect until stopDecoding releases the instance.
        if (ffmpeg == null) {
            ffmpeg = new FFmpeg();
            ffmpeg.setDecodeType(mDecodeType);
            ffmpeg.setSurface(surface);
        }

        // 应用待生效的滤镜
        if (filterPending) {
            // The pending filter is applied once, before this frame is drawn.
            filterPending = false;
            ffmpeg.setFilter(cmdFilter, filterFlag);
        }
        // ================================YUV显示================================ //
        splitYuvPlanes(data, width, height);

        if (yPlane != null && uPlane != null && vPlane != null) {
            if (ffmpeg != null) {
                ffmpeg.drawFrame(yPlane, uPlane, vPlane, yStride, uStride, false);
            }
        }
    }

    /**
     * 设置 FFmpeg 滤镜，在下一帧软解渲染时生效。
     *
     * @param crop             滤镜命令
     * @param mirrorHorizontal 滤镜参数
     */
    public void startAVFilter(String crop, boolean mirrorHorizontal) {
        // Only records the request; it takes effect in the next TK_displayYUV420pData call, so
        // frames on the hard-decode path do not pass through it.
        cmdFilter = crop;
        filterFlag = mirrorHorizontal;
        filterPending = true;

        Logger.debug("tutk_ffmpeg", " TK_startAVFilter   VideoMonitor   startAVFilter   cmdFilter:" + cmdFilter);
    }

    /**
     * Registered with the camera in TK_attachCamera. The four-argument form always adds the file
     * to the gallery and captures in ARGB_8888; the five-argument form adds it only on request and
     * uses RGB_565.
     */
    private IHardSnapshot hardSnapshotCallback = new IHardSnapshot() {
        @Override
        public boolean hardSnapshot(String absolutePath, long maxFileSize, int snapshotWidth, int snapshotHeight) {
            return saveSnapshot(absolutePath, maxFileSize, snapshotWidth, snapshotHeight);
        }

        @Override
        public boolean hardSnapshot(
                String absolutePath,
                long maxFileSize,
                int snapshotWidth,
                int snapshotHeight,
                boolean saveToGallery
        ) {
            return saveSnapshotWithGallery(absolutePath, maxFileSize, snapshotWidth, snapshotHeight, saveToGallery);
        }
    };

    /**
     * 重启码流：停止显示与解码，延迟 1 秒后重新调用 TK_startShow
     */
    protected void restartStream() {
        if (camera == null && avChannel == -1) {
            return;
        }
        camera.TK_stopShow(avChannel, false);
        stopDecoding();
        monitorReady = false;
        // The delayed task reads camera and avChannel when it runs after 1000 ms, not when it is
        // posted. It rebinds only if the view is still available and attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewAvailable && isAttachCamera) {
                    camera.bindMonitor(VideoMonitor.this, avChannel);
                }
                camera.TK_startShow(avChannel, false, true, false);
            }
        }, 1000);
    }

    /**
     * Falls back from the hardware decoder to software decoding of the attached channel. The
     * switch runs on this view's handler, because it may be requested on the decode thread that
     * stopDecoding waits for.
     */
    protected void switchToSoftDecode() {
        if (camera == null || avChannel == -1) {
            return;
        }
        // Captured now, so the posted work acts on the channel that was attached when the switch
        // was requested.
        final int channel = avChannel;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The stream stops before the decoders are torn down, and the view is rebound
                // before the stream starts again, so the next frames reach a fresh decoding state.
                camera.TK_stopShow(channel, false);
                stopDecoding();
                if (isViewAvailable && isAttachCamera) {
                    camera.bindMonitor(VideoMonitor.this, channel);
                }
                camera.TK_startShow(channel, false, true, false);
            }
        });
    }

    /**
     * 将 I420 原始数据拆分为 Y、U、V 三平面。
     *
     * @param src    原始 YUV 数据
     * @param width  帧宽度
     * @param height 帧高度
     */
    private void splitYuvPlanes(byte[] src, int width, int height) {
        // For a 640x480 frame, sizey is 307200 and sizeu is 76800, so src must hold at least
        // 460800 bytes; a shorter array makes System.arraycopy throw IndexOutOfBoundsException.
        int sizey = width * height;
        int sizeu = sizey / 4;

        // New arrays are allocated on every frame, replacing the previous planes.
        yPlane = new byte[sizey];
        uPlane = new byte[sizeu];
        vPlane = new byte[sizeu];
        System.arraycopy(src, 0, yPlane, 0, sizey);
        System.arraycopy(src, sizey, uPlane, 0, sizeu);
        System.arraycopy(src, sizey + sizeu, vPlane, 0, sizeu);
    }

    // ─────────────────────────── 硬解（MediaCodec） ────────────────────────────

    /**
     * 启动硬解解码器（由 receiveFrameDataForMediaCodec 回调触发）。
     * <p>初始化 MediaDecoder 并启动 MediaDecodeThread 线程。
     *
     * @param avChannel AVChannel 实例
     */
    private synchronized void startMediaDecode(AVChannel avChannel) {
        // Returning here leaves surfaceAvailable false, as the caller set it, so later frames
        // start no decoder until stopDecoding runs.
        if (isSurfaceDestroyed()) {
            return;
        }
        Logger.debug("VideoMonitor", "[mediaDecodeInit]");
        // Reads mimeType, which the caller set just before this call.
        decodeHelper.initDecoder(mimeType, this);
        decodeThread = new MediaDecodeThread(this, decodeHelper, avChannel);
        decodeThread.start();
        runSoftwareDecode = false;
    }

    /**
     * 停止所有解码（软解 FFmpeg + 硬解 MediaCodec + 解码线程）。
     */
    protected synchronized void stopDecoding() {
        // Waits at most 300 ms for the thread. The reference is then dropped whether or not the
        // thread has ended, and the codec is released after that.
        if (decodeThread != null) {
            decodeThread.stopDecoding();
            try {
                decodeThread.join(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            decodeThread = null;
        }

        monitorReady = false;

        decodeHelper.releaseCodec();

        // Reopens the start gate for the hard-decode callback. startMediaDecode still does nothing
        // while the texture is destroyed.
        surfaceAvailable = true;

        // 重置滤镜参数
        filterFlag = false;

        // The next YUV frame after this creates a new FFmpeg instance bound to the surface current
        // at that time.
        if (ffmpeg != null) {
            ffmpeg.release();
            ffmpeg = null;
        }
    }

    // ─────────────────────────── Getter / Setter ────────────────────────────

    protected Camera getmCamera() {
        return camera;
    }

    protected int getmAVChannel() {
        return avChannel;
    }

    public boolean isSurfaceDestroyed() {
        return surfaceDestroyed;
    }

    protected void setSurfaceDestroyed(boolean isSurfaceDestroyed) {
        this.surfaceDestroyed = isSurfaceDestroyed;
    }

    public boolean isRunSoftwareDecode() {
        return runSoftwareDecode;
    }

    protected String getmMimeType() {
        return mimeType;
    }

    public boolean isStartDecode() {
        return startDecode;
    }

    public void setStartDecode(boolean startDecode) {
        this.startDecode = startDecode;
    }

    protected InterfaceCtrl.OnDecodeListener getmDecodeListener() {
        return decodeListener;
    }


    protected void setmDecodeListener(InterfaceCtrl.OnDecodeListener mDecodeListener) {
        this.decodeListener = mDecodeListener;
    }

    protected InterfaceCtrl.SimpleOnDecodeListener getSimpleOnDecodeListener() {
        return simpleDecodeListener;
    }

    protected InterfaceCtrl.SimpleMonitorListener getSimpleMonitorListener() {
        return monitorListener;
    }


    public int getVideoWidth() {
        return videoWidth;
    }

    protected void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    protected void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * 从 TextureView 截取当前画面保存为 JPEG（ARGB_8888），并加入系统相册。
     */
    protected boolean saveSnapshot(String absolutePath, long maxFileSize, int snapshotWidth, int snapshotHeight) {
        long spentTime = System.currentTimeMillis();
        // Software decode needs only a positive requested size and a started decode. Hard decode
        // also needs the video size set through the setters.
        if (isRunSoftwareDecode()) {
            if (snapshotWidth <= 0 || snapshotHeight <= 0 || !isStartDecode()) {
                Logger.error(tag, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + isStartDecode());
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || snapshotWidth <= 0 || snapshotHeight <= 0 || !isStartDecode()) {
                Logger.error(tag, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + isStartDecode());
                return false;
            }
        }
        // getBitmap copies the view's current content into the given bitmap, scaled to that
        // bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
        bitmap = this.getBitmap(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            Logger.error(tag, "saveImage error width or height <= 0");
            return false;
        }
        Matrix m = new Matrix();
        // Each scale factor is the requested size divided by the captured size. For a 640x360
        // request captured at 640x360, both factors are 1.0.
        m.postScale((float) snapshotWidth / width, (float) snapshotHeight / height);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        File imageFile = new File(absolutePath);
        // Any existing file at the path is deleted before the stream overwrites it.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try (FileOutputStream fileStream = new FileOutputStream(imageFile)) {
            float size = 100.0f;
            // A non-positive limit means no limit, so the loop below leaves quality at 100.
            if (maxFileSize <= 0) {
                maxFileSize = Long.MAX_VALUE;
            }

            // 按 byte 数估算压缩质量，每次降低 5，最低 10
            int bytes = createBitmap.getByteCount();
            // The estimate is the uncompressed byte count times quality/100. For 640x360 ARGB_8888
            // (921600 bytes) and a limit of 300000, quality 35 still gives 322560, so the loop
            // stops at 30 (276480). Steps of 5 from 100 always reach the floor of exactly 10.
            while (bytes * (size / 100.0f) > maxFileSize && size != 10) {
                size -= 5;
            }
            int quality = (int) size;

            createBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileStream);
            fileStream.flush();
            fileStream.close();
            Logger.debug(tag, "saveImage: path = " + absolutePath + " spent = " + (System.currentTimeMillis() - spentTime) + " quality = " + size);
            addImageToGallery(absolutePath);
        } catch (IOException e) {
            Logger.error(tag, e.toString());
            return false;
        } finally {
            // Both bitmaps are recycled whether the write succeeds or throws IOException.
            if (createBitmap != null && !createBitmap.isRecycled()) {
                createBitmap.recycle();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * 从 TextureView 截取当前画面保存为 JPEG（RGB_565），按需加入系统相册。
     */
    protected boolean saveSnapshotWithGallery(String absolutePath, long maxFileSize, int snapshotWidth, int snapshotHeight, boolean saveToGallery) {
        long spentTime = System.currentTimeMillis();
        if (isRunSoftwareDecode()) {
            if (snapshotWidth <= 0 || snapshotHeight <= 0 || !isStartDecode()) {
                Logger.error(tag, "saveImage error resolutionWidth or resolutionHeight <= 0, isStartDecode = " + isStartDecode());
                return false;
            }
        } else {
            if (getVideoWidth() <= 0 || getVideoHeight() <= 0 || snapshotWidth <= 0 || snapshotHeight <= 0 || !isStartDecode()) {
                Logger.error(tag, "saveImage error resolutionWidth or resolutionHeight <= 0, run hard decode, isStartDecode = " + isStartDecode());
                return false;
            }
        }
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, so the same byte limit allows a
        // higher JPEG quality here.
        Bitmap bitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.RGB_565);
        bitmap = this.getBitmap(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            Logger.error(tag, "saveImage error width or height <= 0");
            return false;
        }
        Matrix m = new Matrix();
        m.postScale((float) snapshotWidth / width, (float) snapshotHeight / height);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        File imageFile = new File(absolutePath);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try (FileOutputStream fileStream = new FileOutputStream(imageFile)) {
            float size = 100.0f;
            if (maxFileSize <= 0) {
                maxFileSize = Long.MAX_VALUE;
            }

            // 按 byte 数估算压缩质量，每次降低 5，最低 10
            int bytes = createBitmap.getByteCount();

            // For 640x360 RGB_565 (460800 bytes) and a limit of 300000, quality 70 gives 322560,
            // so the loop stops at 65 (299520).
            while (bytes * (size / 100.0f) > maxFileSize && size != 10) {
                size -= 5;
            }
            int quality = (int) size;
            createBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileStream);
            fileStream.flush();
            fileStream.close();
            Logger.debug(tag, "saveImage: path = " + absolutePath + " spent = " + (System.currentTimeMillis() - spentTime) + " quality = " + size);
            // Unlike saveSnapshot, the gallery entry is added only when the caller asks for it.
            if (saveToGallery) {
                addImageToGallery(absolutePath);
            }
        } catch (IOException e) {
            Logger.error(tag, e.toString());
            return false;
        } finally {
            if (createBitmap != null && !createBitmap.isRecycled()) {
                createBitmap.recycle();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Registers the written file in the shared image collection by its path. Without a context
     * nothing is registered.
     */
    private void addImageToGallery(String imagePath) {
        if (context == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imagePath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Android 10 (API 29) on, so older versions get the
        // location through DATA alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        }
        // The media store refuses a path outside the shared directories; the picture is saved
        // all the same, and the decode thread that asked for it goes on.
        try {
            context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        } catch (IllegalArgumentException e) {
            Logger.error(tag, e.toString());
        }
    }
}
