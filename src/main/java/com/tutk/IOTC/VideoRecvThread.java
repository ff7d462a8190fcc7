/*
 * Runs a thread that pulls video frames for one AV channel and passes them to listeners and to the
 * channel's frame queues. It first polls until the camera session id and the channel AV index are
 * both non-negative. It can then queue the stream-start command and loop on
 * AVAPIs.avRecvFrameData2. About once a second it reports bitrate and frame counts to the camera's
 * listeners. Accepted frames go through dispatchFrame, which fills videoReceivedFrameQueue and
 * starts a FrameDispatchThread that moves frames into videoDecodeFrameQueue at the measured frame
 * interval. After stopReceiving, run stops and joins that thread, clears both queues, and can send
 * a command built from the channel number.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.util.Iterator;

import logging.Logger;

/**
 * 视频转发线程
 */
public class VideoRecvThread extends Thread {
    private final String TAG = "Debug_ThreadRecvVideo" + VideoRecvThread.class.getSimpleName();
    /**
     * stopReceiving notifies this lock, which ends the startup poll and the lock waits on receive
     * errors early instead of letting them run out.
     */
    private final Object lock = new Object();
    private Camera camera;
    private AVChannel channel;
    private boolean needStartCmd;
    /**
     * Volatile because stopReceiving writes it from another thread while run reads it each loop.
     */
    private volatile boolean running = true;
    private boolean checkIFrame = false;
    private int maxBufferSize;
    /**
     * Read only after the receive loop ends. It decides whether the closing command at the end of
     * run is sent.
     */
    private boolean sendCtrlOnExit = true;

    public VideoRecvThread(AVChannel channel, boolean isNeedSendStreamCmd, Camera camera) {
        this.channel = channel;
        needStartCmd = isNeedSendStreamCmd;
        this.camera = camera;
        maxBufferSize = 3 * 1024 * 1024;
    }

    /**
     * Returns at once without waiting for run to finish. Callers that need the thread gone must
     * join it.
     */
    public void stopReceiving(boolean sendStopCmd) {
        sendCtrlOnExit = sendStopCmd;
        running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        try {
            if (camera == null) {
                Logger.error("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo mCamera==null exit===");
                return;
            }
            if (channel == null) {
                Logger.error("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo mAVChannel==null exit===");
                return;
            }
            Logger.debug("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo start=== channel = "
                    + channel.getChannel());
            System.gc();
            // Polls every 100 ms. The loop ends when both ids are valid or when running turns
            // false.
            while (running && !((camera.getSid() >= 0) && (channel.getAVIndex() >= 0))) {
                try {
                    synchronized (lock) {
                        lock.wait(100);
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            if (channel != null)
                channel.VideoBPS = 0;
            // These buffers are reused for every frame. Each accepted frame is therefore copied
            // out before it is queued.
            byte FRM[] = new byte[16384000];
            byte FRMTag[] = new byte[24];
            int[] frameNum = new int[1];
            long lastComputeFPS = System.currentTimeMillis();
            long lastComputeTrafficTime = System.currentTimeMillis();
            camera.setVideoFrameCount(0);
            long lastLogTime = System.currentTimeMillis();
            int avFrameRetSize[] = new int[1];
            int[] frameSize = new int[1];
            int[] frameInfoSize = new int[1];
            Logger.debug("IOTCamera_ThreadRecvVideo", "bIsRunning = " + running + ", channel = " + channel.getChannel() + ", sid = " + camera.getSid() + ", avIndex = " + channel.getAVIndex());
            // The start command is queued only when still running, both ids are valid,
            // needStartCmd was set and the channel has an IO control queue.
            if (!(!running || (camera.getSid() < 0) || (channel.getAVIndex() < 0))) {
                if (needStartCmd) {
                    Logger.debug("IOTCamera_ThreadRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command.");
                    camera.setIpCamStartTime(System.currentTimeMillis());
                    if (channel.getIOCtrlQueue() != null)
                        channel.getIOCtrlQueue().enqueue(channel.getAVIndex(), 511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.getChannel()));
                    Logger.debug("IOTCamera_ThreadRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command.(Done)   sid = " + camera.getSid() + ", avIndex = " + channel.getAVIndex());
                }
            }
            channel.videoFrmCount = 0;
            long prevFrameNo = 268435455L;
            int totalFrames = 0;
            byte onlineNum = 0;
            int incompleteFrames = 0;
            int prevTotalFrames = 0;
            while (running) {
                // When the session or index is invalid, the iteration skips receiving and only
                // runs the 10-second log check.
                if ((camera.getSid() >= 0) && (null != channel) && (channel.getAVIndex() >= 0)) {
                    // The byte counters are totals for the last second. For example, AudioBPS +
                    // VideoBPS = 64000 is reported as 64000 * 8 / 1024 = 500.
                    if (System.currentTimeMillis() - lastComputeFPS > 1000) {
                        lastComputeFPS = System.currentTimeMillis();
                        // Whole seconds since the first received frame. The guard skips the
                        // division during the first second.
                        int secondTime = ((int) (lastComputeFPS - channel.startRecvVideoTime)) / 1000;
                        if (secondTime != 0)
                            channel.VideoAllFPS = channel.videoFrmCount / secondTime;
                        Iterator<IRegisterIOTCListener> it2 = camera.getIOTCListeners().iterator();
                        while (it2.hasNext())
                            it2.next().receiveFrameInfo(camera, channel.getChannel(), (channel.AudioBPS + channel.VideoBPS) * 8 / 1024, channel.VideoFPS, onlineNum, totalFrames, incompleteFrames);
                        Iterator<InterfaceCtrl.SimpleIRegisterIOTCListener> it3 = camera.getSimpleIOTCListeners().iterator();
                        while (it3.hasNext())
                            it3.next().receiveFrameInfo(camera, channel.getChannel(), (channel.AudioBPS + channel.VideoBPS) * 8 / 1024, channel.VideoFPS, onlineNum, totalFrames, incompleteFrames);
                        if (camera.getSimpleKYSDKListeners().size() > 0) {
                            St_SInfo stSInfo = new St_SInfo();
                            IOTCAPIs.IOTC_Session_Check(camera.getSid(), stSInfo);
                            Iterator<InterfaceCtrl.SimpleKYSDKListener> it = camera.getSimpleKYSDKListeners().iterator();
                            while (it.hasNext())
                                it.next().TK_DecodeVideoFramInfo(camera.getDevUID(), channel.getChannel(), stSInfo.Mode, channel.mVideoWith, channel.mVideoHeight, channel.VideoFPS, channel.VideoBPS * 8 / 1024, channel.AudioBPS * 8 / 1024, onlineNum, totalFrames, incompleteFrames, channel.isHwDecode());
                        }
                        // Resetting here makes the next report cover only the next second.
                        if (channel != null) {
                            channel.AudioBPS = 0;
                            channel.VideoBPS = 0;
                            channel.VideoFPS = 0;
                        }
                    }
                    // flowInfoInterval is in seconds. A value of 0 or less turns these flow-info
                    // requests off.
                    if ((channel != null) && (channel.flowInfoInterval > 0) && (System.currentTimeMillis() - lastComputeTrafficTime) > (channel.flowInfoInterval * 1000)) {
                        camera.requestFlowInfo(0);
                        lastComputeTrafficTime = System.currentTimeMillis();
                    }
                    // A non-negative result is the frame's byte count in FRM. FRMTag gets the
                    // frame info and frameNum the frame number.
                    int avResult = AVAPIs.avRecvFrameData2(channel.getAVIndex(), FRM, FRM.length, avFrameRetSize, frameSize, FRMTag, FRMTag.length, frameInfoSize, frameNum);
                    if (avResult < 0) {
                        // This code sleeps 3 seconds with Thread.sleep, so stopReceiving does not
                        // cut this wait short.
                        if (avResult == -20015) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            continue;
                        } else if (avResult == -20016) {
                            try {
                                synchronized (lock) {
                                    lock.wait(3000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else if (avResult == -20012) {
                            try {
                                synchronized (lock) {
                                    lock.wait(4);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else if (avResult == -20001) {
                            continue;
                        } else if (avResult == -20003 || avResult == -20014 || avResult == -20013) {
                            // incomplete frame
                            totalFrames += 1;
                            incompleteFrames += 1;
                        }
                    } else {
                        // Frame-info listeners get the raw FRMTag, before any I-frame or codec
                        // filter.
                        if (camera.getFrameDataInfoListener() != null)
                            camera.getFrameDataInfoListener().frameDataInfo(channel.getChannel(), FRMTag);
                        if (camera.getSimpleFrameDataInfoListener() != null)
                            camera.getSimpleFrameDataInfoListener().frameDataInfo(channel.getChannel(), FRMTag);
                        if (channel != null)
                            channel.VideoBPS += avFrameRetSize[0];
                        totalFrames += 1;
                        // When set, every non-I frame is reported to the decode listeners as
                        // dropped and skipped before it is copied. The timestamp is read
                        // little-endian from FRMTag offset 12.
                        if (checkIFrame) {
                            boolean isIFrame = AVFrame.parseIfIFrame(FRMTag);
                            if (!isIFrame) {
                                if (camera.getOnDecodeListener() != null)
                                    camera.getOnDecodeListener().onDecodeResult(camera, channel.getChannel(), frameNum[0], Packet.byteArrayToInt_Little(FRMTag, 12), false, true, isIFrame, true);
                                if (camera.getSimpleOnDecodeListener() != null)
                                    camera.getSimpleOnDecodeListener().onDecodeResult(camera, channel.getChannel(), frameNum[0], Packet.byteArrayToInt_Little(FRMTag, 12), false, true, isIFrame, true);
                                continue;
                            }
                        }
                        byte FRMData[];
                        try {
                            // An exact-size copy keeps the queued frame safe from the next receive
                            // overwriting FRM. If the allocation fails, this frame is skipped and
                            // the loop goes on.
                            FRMData = new byte[avResult];
                        } catch (OutOfMemoryError e8) {
                            Logger.error("IOTCamera_ThreadRecvVideo", "[OutOfMemoryError]-Thread = " + this.getName() + ", OutOfMemoryError:" + e8);
                            System.gc();
                            continue;
                        }
                        System.arraycopy(FRM, 0, FRMData, 0, avResult);
                        if (channel.isOutputFrameData())
                            for (InterfaceCtrl.SimpleKYSDKListener simpleKYSDKlistener : camera.getSimpleKYSDKListeners()) {
                                simpleKYSDKlistener.TK_ReceiveFrameData(camera, channel.getChannel(), FRMTag, FRMData);
                            }
                        if (channel != null) {
                            channel.videoFrmCount += 1;
                            // Set only once, by the first copied frame. It is the time base for
                            // VideoAllFPS.
                            if (channel.startRecvVideoTime == 0)
                                channel.startRecvVideoTime = System.currentTimeMillis();
                        }
                        AVFrame frame = new AVFrame(frameNum[0], (byte) 0, FRMTag, FRMData, avResult);
                        short frameCodeId = frame.getCodecId();
                        onlineNum = frame.getOnlineNum();
                        channel.mVideoCodec = frameCodeId;
                        // Only frames with one of these six codec ids reach the queues. Others are
                        // counted and only update mVideoCodec and onlineNum.
                        if (frameCodeId == 78 || frameCodeId == 80 ||
                                frameCodeId == 76 ||
                                frameCodeId == 79 ||
                                frameCodeId == 81 ||
                                frameCodeId == 82) {
                            if (!frame.isIFrame() &&
                                    (frameNum[0] != prevFrameNo + 1) &&
                                    frameCodeId != 79) {
                                if (camera.getOnDecodeListener() != null)
                                    camera.getOnDecodeListener().onDecodeResult(camera, channel.getChannel(), frameNum[0], frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                                if (camera.getSimpleOnDecodeListener() != null)
                                    camera.getSimpleOnDecodeListener().onDecodeResult(camera, channel.getChannel(), frameNum[0], frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                                Logger.debug("IOTCamera_ThreadRecvVideo", "Incorrect frame no(" + frameNum[0] + "), prev:" + prevFrameNo + " -> drop frame   isIFrame:" + frame.isIFrame());
                            } else {
                                prevFrameNo = frameNum[0];
                                camera.setVideoFrameCount(camera.getVideoFrameCount() + 1);
                                dispatchFrame(frame);
                            }
                        }
                    }
                }
                // Divides complete frames since the last log by the elapsed time. 250 frames over
                // 10000 ms logs 25.
                if (System.currentTimeMillis() - lastLogTime > 10000) {
                    int completeFrames = totalFrames - incompleteFrames;
                    Logger.debug("IOTCamera_ThreadRecvVideo", "Average FPS:" + (completeFrames - prevTotalFrames) * 1000L / (System.currentTimeMillis() - lastLogTime) + "------in this 10 seconds.");
                    Logger.debug("IOTCamera_ThreadRecvVideo", "Frame count:" + totalFrames + ",Incomplete Frame:" + incompleteFrames + ",(in this 10 seconds)");
                    lastLogTime = System.currentTimeMillis();
                    prevTotalFrames = completeFrames;
                }
            }
            // Stops and joins the pacing thread before the queues are cleared, so it cannot move a
            // frame in after the clear.
            FrameDispatchThread fdt = periodThread;
            if (fdt != null) {
                fdt.stopRunning();
                try {
                    periodThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            periodThread = null;
            channel.videoDecodeFrameQueue.clear();
            channel.videoReceivedFrameQueue.clear();
            // 767 is the 0x2ff shown in the log. The payload is parsed from the channel number the
            // same way as the start command's.
            if ((camera.getSid() >= 0) && (channel.getAVIndex() >= 0) && sendCtrlOnExit) {
                Logger.debug("IOTCamera_ThreadRecvVideo", "start avSendIOCtrl(" + channel.getAVIndex() + ", 0x2ff, 0" + channel.getChannel() + " 00 00 00 00 00 00 00 )");
                byte stopStream[] = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.getChannel());
                int ret = AVAPIs.avSendIOCtrl(channel.getAVIndex(), 767, stopStream, stopStream.length);
                // Retries every 100 ms on either of these two results. Any other result ends the
                // loop.
                while ((ret == -20029) || (ret == -20021)) {
                    try {
                        synchronized (camera.getWaitLock()) {
                            camera.getWaitLock().wait(100);
                        }
                        ret = AVAPIs.avSendIOCtrl(channel.getAVIndex(), 767, stopStream, stopStream.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug("IOTCamera_ThreadRecvVideo", "avSendIOCtrl(" + channel.getAVIndex() + ", 0x2ff, 0" + channel.getChannel() + " 00 00 00 00 00 00 00 )  return " + ret);
            }
            Logger.debug("IOTCamera_ThreadRecvVideo", "===ThreadRecvVideo2 exit===");
        } catch (Exception e9) {
            e9.printStackTrace();
        } catch (OutOfMemoryError e10) {
            Logger.error("IOTCamera_ThreadRecvVideo", "OutOfMemoryError GC");
            e10.printStackTrace();
        }
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public void setCheckIFrame(Boolean checkIFrame) {
        this.checkIFrame = checkIFrame;
    }

    /**
     * Pacing state used only by dispatchFrame, except periodThread, which run also stops at exit.
     * lastFrameTime -1 marks that no frame has arrived yet.
     */
    FrameDispatchThread periodThread = null;
    int intervalSum = 0;
    long lastTimeStamp;
    long lastFrameTime = -1;
    long frameTimeDiff;
    int avgFrameInterval;
    int zeroDiffCount = 0;
    int frameCount = 0;

    /**
     * The first frame goes straight to the decode queue. Each later frame goes to the received
     * queue, and its clamped time gap updates the average interval. For gaps 40, 0 and 200 ms the
     * clamped values are 40, 10 and 100, so with frameCount 4 the average is 150 / 3 = 50.
     */
    private void dispatchFrame(AVFrame frame) {
        frameCount++;
        if (lastFrameTime == -1) {
            channel.videoDecodeFrameQueue.enqueue(frame);
        } else {
            channel.videoReceivedFrameQueue.enqueue(frame);
            lastTimeStamp = channel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp();
            frameTimeDiff = lastTimeStamp - lastFrameTime;
            // Clamping to 10..100 ms keeps one stalled or burst frame from pulling the average
            // far.
            intervalSum += Math.max(Math.min(frameTimeDiff, 100), 10);
            avgFrameInterval = intervalSum / (frameCount - 1);
            // Created once, on the second frame, then fed the new average each time.
            if (periodThread == null) {
                periodThread = new FrameDispatchThread(channel, avgFrameInterval);
                periodThread.start();
            }
            periodThread.setPeriod(avgFrameInterval);

            // Three zero gaps in a row switch the channel to wall-clock time for good. Any
            // non-zero gap resets the run count.
            if (!channel.useLocalTimestamp && frameTimeDiff == 0) {
                zeroDiffCount++;
                if (zeroDiffCount == 3) {
                    channel.useLocalTimestamp = true; // frame timestamps unchanged 3 times in a row, use local time instead
                    Logger.error("IOTCamera_ThreadRecvVideo", "useLocalTimestamp to compute timeDiff");
                }
            } else {
                zeroDiffCount = 0;
            }
        }
        // Must use the same clock as lastTimeStamp, or the next gap would mix timestamp and wall
        // time.
        lastFrameTime = channel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp();
    }

    /**
     * Moves frames from the received queue into the decode queue at periodMs per frame, so
     * decoding follows the frame rate the sender produces.
     */
    private static class FrameDispatchThread extends Thread {
        /**
         * Volatile because the receive thread updates it through setPeriod while this thread reads
         * it.
         */
        private volatile int periodMs;
        private final Object lock = new Object();
        private volatile boolean running = true;
        private final AVChannel channel;

        FrameDispatchThread(AVChannel channel, int period) {
            this.channel = channel;
            setPeriod(period);
        }

        /**
         * Only logs when the value actually changes. Repeated equal averages are quiet.
         */
        public void setPeriod(int period) {
            if (period != periodMs) {
                periodMs = period;
                Logger.info("IOTCamera_ThreadRecvVideo", "PeriodThread updatePeriod = " + periodMs);
            }
        }

        @Override
        public void run() {
            Logger.debug("IOTCamera_ThreadRecvVideo", "============PeriodThread Start============");
            AVFrame frame = null;
            int videoReceivedCount = 0;
            int videoDecodeCount = 0;

            long diff = 0;
            while (running) {
                long start = System.currentTimeMillis();
                videoReceivedCount = channel.videoReceivedFrameQueue.size();
                videoDecodeCount = channel.videoDecodeFrameQueue.size();
                if (videoReceivedCount > 10 || videoDecodeCount > 10) {
                    Logger.debug("IOTCamera_ThreadRecvVideo", " videoReceivedCount = " + videoReceivedCount + " videoDecodeCount = " + videoDecodeCount + " diff = " + diff);
                }
                // At most one frame moves per pass.
                frame = channel.videoReceivedFrameQueue.dequeue();
                if (frame != null) {
                    channel.videoDecodeFrameQueue.enqueue(frame);
                }
                // A backlog larger than the cache time in periods skips the wait, so frames are
                // moved with no delay until it shrinks. With maxVideoCacheTime 1000 and periodMs
                // 40, that happens above 25 queued frames.
                if (videoReceivedCount > channel.maxVideoCacheTime / periodMs) {
                    diff = 0;
                    continue;
                }
                // Shortens this wait by the amount the previous wait overran, so the average
                // period stays near periodMs. A period with no time left does not wait at all.
                long sleep = Math.max(0, periodMs - diff);

                try {
                    synchronized (lock) {
                        if (sleep > 0)
                            lock.wait(sleep);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An empty pass clears the overrun so an idle stretch does not shorten the next
                // wait.
                if (frame == null) {
                    diff = 0;
                    continue;
                }
                // The overrun is the time spent beyond the planned wait. With periodMs 40, a pass
                // that took 45 ms makes the next wait 35 ms.
                diff = System.currentTimeMillis() - start - sleep;
                diff = Math.max(diff, 0);
            }
            Logger.debug("IOTCamera_ThreadRecvVideo", "============PeriodThread Exit============");
        }

        /**
         * The notify ends any current wait, so join in run returns promptly.
         */
        public void stopRunning() {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
