/*
 * Receives video frames for one AV channel, reports traffic and frame statistics to listeners
 * about once a second, and delivers frames whose codec ID is in a fixed set to IOTC listeners, the
 * recorder, the snapshot hook and a paced decode queue. handleFrame keeps a running average of the
 * interval between delivered frames, and PeriodThread uses it to move frames from the received
 * queue to the decode queue at that pace. stopRecv ends the loop; the pacing thread is then
 * stopped and joined, both queues are cleared, the video size reset and, if requested, a closing
 * IO-control command is sent with retries.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import logging.Logger;

public class MediaCodecVideoRecvThread extends Thread {
private final String logTag = "Debug_ThreadMediaCodecRecvVideo" + MediaCodecVideoRecvThread.class.getSimpleName();
	private final AVChannel avChannel;
	private Camera mCamera;
	/**
	 * Set false from another thread by stopRecv, so it is volatile; every loop in run checks it.
	 */
	private volatile boolean  runThread = true;
	/**
	 * Read once after the receive loop; false skips the closing avSendIOCtrl command.
	 */
	private boolean shouldNotifyOnStop = true;
	private boolean sendStartCommand;
	public MediaCodecVideoRecvThread(AVChannel ch, boolean sendStartCommand, Camera camera){

		this.avChannel = ch;
		this.sendStartCommand = sendStartCommand;
		this.mCamera = camera;
	}

	public void stopRecv(boolean notifyOnStop){
		shouldNotifyOnStop = notifyOnStop;
		runThread = false;
	}

	@Override
	public void run() {

		Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo start===");

		if(mCamera==null){
			Logger.error("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo mCamera==null exit===");
			return ;
		}

		System.gc();
		int ret = 0;
		int cnt =0;
		// One receive buffer of 16000 KiB reused for every frame; each kept frame is copied into
		// its own array of exactly ret bytes.
		byte[] arrayFrameData = new byte[16000*1024];
		byte[] arrayFrameInfo = new byte[24];

		long start = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		int incompleteFrameCount =0;
		int frameCount =0;
		byte onlineNum=0;
		int prevCompleteCount = 0;

		int[] pnOutBufSize = new int[1];
		int[] pnExpectedFrameSize = new int[1];
		int[] pnFrameNumber = new int[1];
		int[] timestamp = new int[1];

		// Frame number of the last delivered frame; before any delivery, a non-I-frame passes the
		// continuity check only if its number is 268435456.
		long preFrameNo = 268435455L;

		while(runThread)
		{
			if(mCamera.getSid() < 0 || avChannel.getAVIndex() < 0)
			{
				try {
					synchronized(mCamera.getWaitLock()){
						mCamera.getWaitLock().wait(100);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				continue;
			}
			break;
		}

		avChannel.VideoBPS = 0;
		mCamera.setVideoFrameCount(0);

		// Also records the camera's start time and restarts the 10-second window from it.
		if(runThread && mCamera.getSid() >= 0 && avChannel.getAVIndex() >= 0 && sendStartCommand){
			Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "Send 'IOTYPE_USER_IPCAM_START' command. AVIndex = " + avChannel.getAVIndex());
			mCamera.setIpCamStartTime(System.currentTimeMillis());
			start = mCamera.getIpCamStartTime();
			if(avChannel.getIOCtrlQueue() != null) avChannel.getIOCtrlQueue().enqueue(avChannel.getAVIndex(), 511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel()));
		}

		avChannel.videoFrmCount = 0;


		while(runThread)
		{
			if(mCamera.getSid() >= 0 && avChannel.getAVIndex() >= 0)
			{
				// Once a second the overall rate is videoFrmCount divided by whole seconds since
				// startRecvVideoTime, e.g. 900 frames after 30 s gives 30; cnt 0 is skipped to
				// avoid dividing by zero.
				if(System.currentTimeMillis() - time > 1000) {
					time = System.currentTimeMillis();
					cnt = (int) ( time - avChannel.startRecvVideoTime) / 1000;
					if(cnt != 0) {
						avChannel.VideoAllFPS = avChannel.videoFrmCount / cnt;
					}

					for(IRegisterIOTCListener listener:mCamera.getIOTCListeners()){
						// Bytes counted in the last second times 8 over 1024 gives kbit/s; 128,000
						// bytes gives 1000.
						listener.receiveFrameInfo(mCamera, avChannel.getChannel(),
								(avChannel.AudioBPS + avChannel.VideoBPS) * 8L / 1024L, avChannel.VideoFPS, onlineNum, frameCount, incompleteFrameCount);
					}

					for(InterfaceCtrl.SimpleIRegisterIOTCListener listener:mCamera.getSimpleIOTCListeners()){
						listener.receiveFrameInfo(mCamera, avChannel.getChannel(),
								(avChannel.AudioBPS + avChannel.VideoBPS) * 8L / 1024L, avChannel.VideoFPS, onlineNum, frameCount, incompleteFrameCount);
					}

					// The session check runs only when KYSDK listeners exist, since only they
					// receive its mode.
					if( mCamera.getSimpleKYSDKListeners().size() > 0) {
						St_SInfo sInfo = new St_SInfo();
						IOTCAPIs.IOTC_Session_Check(mCamera.getSid(), sInfo);
						for( InterfaceCtrl.SimpleKYSDKListener listener : mCamera.getSimpleKYSDKListeners())
							listener.TK_DecodeVideoFramInfo(mCamera.getDevUID(), avChannel.getChannel(), sInfo.Mode, avChannel.mVideoWith, avChannel.mVideoHeight,
									avChannel.VideoFPS, (avChannel.VideoBPS * 8 / 1024), (avChannel.AudioBPS * 8 / 1024), onlineNum, frameCount, incompleteFrameCount, avChannel.isHwDecode());
					}

					// Per-second counters restart at zero so the next report covers only the next
					// second.
					avChannel.AudioBPS = 0;
					avChannel.VideoBPS = 0;
					avChannel.VideoFPS = 0;
				}
				ret = AVAPIs.avRecvFrameData2(avChannel.getAVIndex(), arrayFrameData, arrayFrameData.length, pnOutBufSize, pnExpectedFrameSize, arrayFrameInfo, arrayFrameInfo.length, timestamp, pnFrameNumber);
				// -20012 sleeps 4 ms and retries, and -20001 retries at once. Both skip the
				// 10-second log below. The three codes on the next branch count as frames in
				// frameCount and also as incomplete in incompleteFrameCount.
				if (ret < 0) {
					if(ret == -20012) {
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}else if (ret == -20001) {
						continue;
					}else if (ret == -20003 || ret == -20014 || ret == -20013) {
						++frameCount;
						++ incompleteFrameCount;
					}else {
						try {
							Thread.sleep(4);

						} catch (Exception e) {
						}
					}
				} else {

					++avChannel.videoFrmCount;
					// Set once at the first good frame; it anchors the overall rate computed
					// above.
					if(avChannel.startRecvVideoTime == 0) {
						avChannel.startRecvVideoTime = System.currentTimeMillis();
					}

					if(mCamera.getFrameDataInfoListener()!=null)mCamera.getFrameDataInfoListener().frameDataInfo(avChannel.getChannel(), arrayFrameInfo);
					if(mCamera.getSimpleFrameDataInfoListener()!=null)mCamera.getSimpleFrameDataInfoListener().frameDataInfo(avChannel.getChannel(), arrayFrameInfo);
					avChannel.VideoBPS += pnOutBufSize[0];
					++frameCount;

					short mCodec = AVFrame.parseCodecId(arrayFrameInfo);
					avChannel.mVideoCodec = mCodec;
					onlineNum = AVFrame.parseOnlineNum(arrayFrameInfo);

					// Skipped non-I-frames are reported as not decoded but still count in
					// frameCount and VideoBPS.
					if (dropNonIFrames && !AVFrame.parseIfIFrame(arrayFrameInfo)) {
						if (mCamera.getOnDecodeListener() != null) {
							mCamera.getOnDecodeListener().onDecodeResult(mCamera, avChannel.getChannel(), pnFrameNumber[0], Packet.byteArrayToInt_Little(arrayFrameInfo, 12), false, true, AVFrame.parseIfIFrame(arrayFrameInfo), false);
						}

						if (mCamera.getSimpleOnDecodeListener() != null) {
							mCamera.getSimpleOnDecodeListener().onDecodeResult(mCamera, avChannel.getChannel(), pnFrameNumber[0], Packet.byteArrayToInt_Little(arrayFrameInfo, 12), false, true,
									AVFrame.parseIfIFrame(arrayFrameInfo), false);
						}
						continue;
					}

					byte[] frameData;
					// A failed allocation of the per-frame copy drops only this frame; the loop
					// carries on.
					try {
						frameData = new byte[ret];
					} catch(OutOfMemoryError e) {
						Logger.error("IOTCamera_ThreadMediaCodecRecvVideo", "Thread:" + this.getName() + ", OutOfMemoryError:" + e);

						System.gc();
						continue;
					}

					System.arraycopy(arrayFrameData, 0, frameData, 0, ret);

					if (avChannel.isOutputFrameData()) {
						for(InterfaceCtrl.SimpleKYSDKListener ks :mCamera.getSimpleKYSDKListeners()) {
							ks.TK_ReceiveFrameData(mCamera, avChannel.getChannel(), arrayFrameInfo, frameData);
						}
					}

					// Frames with any other codec ID are counted and parsed above but not
					// delivered.
					if (mCodec == 78 ||
							mCodec == 80 ||
							mCodec == 76 ||
							mCodec == 81 ||
							mCodec == 82 ||
							mCodec == 79) {

						// I-frames always pass and codec 79 skips the check. With preFrameNo 41,
						// non-I-frame 43 is dropped and preFrameNo stays 41, so 44 is dropped too;
						// delivery resumes at the next I-frame.
						if(!AVFrame.parseIfIFrame(arrayFrameInfo) && pnFrameNumber[0] != preFrameNo + 1 && mCodec != 79) {
							Logger.info(logTag, "Incorrect frame no(" + pnFrameNumber[0] + "), prev:" + preFrameNo + " -> drop frame   "
									+ ",parseIfIFrame:" + AVFrame.parseIfIFrame(arrayFrameInfo));
							if (mCamera.getOnDecodeListener() != null) {
								mCamera.getOnDecodeListener().onDecodeResult(mCamera, avChannel.getChannel(), pnFrameNumber[0], Packet.byteArrayToInt_Little(arrayFrameInfo, 12), false, true,
										AVFrame.parseIfIFrame(arrayFrameInfo), false);
							}
							if (mCamera.getSimpleOnDecodeListener() != null) {
								mCamera.getSimpleOnDecodeListener().onDecodeResult(mCamera, avChannel.getChannel(), pnFrameNumber[0], Packet.byteArrayToInt_Little(arrayFrameInfo, 12), false, true,
										AVFrame.parseIfIFrame(arrayFrameInfo), false);
							}
						} else {
							// Only delivered frames advance preFrameNo and count toward VideoFPS
							// and the camera's frame count.
							preFrameNo = pnFrameNumber[0];
							avChannel.VideoFPS++;
							mCamera.setVideoFrameCount(mCamera.getVideoFrameCount() + 1);

							for (IRegisterIOTCListener listener : mCamera.getIOTCListeners()) {
								listener.receiveFrameDataForMediaCodec(mCamera, avChannel.getChannel(),
										frameData, ret, pnFrameNumber[0], arrayFrameInfo, AVFrame.parseIfIFrame(arrayFrameInfo), mCodec);
							}

							for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : mCamera.getSimpleIOTCListeners()) {
								listener.receiveFrameDataForMediaCodec(mCamera, avChannel.getChannel(),
										frameData, ret, pnFrameNumber[0], arrayFrameInfo, AVFrame.parseIfIFrame(arrayFrameInfo), mCodec);
							}

							handleFrame(new AVFrame(pnFrameNumber[0], (byte) 0, arrayFrameInfo, frameData, ret));

							// Only codecs 78 and 80 are recorded; the timestamp is the
							// little-endian int at bytes 12 to 15 of the frame info unless the
							// local clock is in use.
							if(mCamera.getVideoRecorder(avChannel.getChannel()) != null && mCamera.getVideoRecorder(avChannel.getChannel()).isRecording() &&
									(mCodec == 78 || mCodec == 80)) {
								int timeStamp = Packet.byteArrayToInt_Little(arrayFrameInfo, 12);

								mCamera.getVideoRecorder(avChannel.getChannel()).recordVideoFrame(
										frameData,
										ret,
										AVFrame.parseIfIFrame(arrayFrameInfo),
										avChannel.useLocalTimestamp ? System.currentTimeMillis() : timeStamp);
							}

						}

						// These listeners receive every frame in the codec set, including ones the
						// continuity check dropped.
						for(IRegisterVideoDataListener  videoDataListener:mCamera.getVideoDataListeners()){
							videoDataListener.onReceiveVideoData(mCamera, avChannel.getChannel(), frameData, null,
									Packet.byteArrayToInt_Little(arrayFrameInfo, 12), AVFrame.parseIfIFrame(arrayFrameInfo));
						}

						for(InterfaceCtrl.SimpleIRegisterVideoDataListener  videoDataListener:mCamera.getSimpleVideoDataListeners()){
							videoDataListener.onReceiveVideoData(mCamera, avChannel.getChannel(), frameData, null,
									Packet.byteArrayToInt_Little(arrayFrameInfo, 12), AVFrame.parseIfIFrame(arrayFrameInfo));
						}
						// The snapshot request is one-shot: the flag is cleared after the attempt
						// whether or not it succeeded, and completion listeners run only on
						// success.
						if (avChannel.isSnapshot && avChannel.mIHardSnapshot != null) {

							if(avChannel.mIHardSnapshot.hardSnapshot(
									avChannel.snapPath,
									Long.MAX_VALUE,
									avChannel.mVideoWith,
									avChannel.mVideoHeight)) {

								if(mCamera.getSnapshotListener() != null) mCamera.getSnapshotListener().OnSnapshotComplete();
								if(mCamera.getSimpleSnapshotListener() != null) mCamera.getSimpleSnapshotListener().OnSnapshotComplete();
							}

							avChannel.isSnapshot = false;
						}

					}
				}
			}

			// Every 10 s the rate of complete frames (frameCount - incompleteFrameCount) is logged.
			// 300 new complete frames in 10,000 ms gives 30.
			if (System.currentTimeMillis() - start > 10 *1000) {
				int completeCount = frameCount - incompleteFrameCount;
				Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "Average FPS:" + (completeCount - prevCompleteCount) * 1000L / (System.currentTimeMillis() - start) + "------in this 10 seconds.");
				Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "Frame count:" + frameCount + ",Incomplete Frame:" + incompleteFrameCount + ",(in this 10 seconds)");
				start = System.currentTimeMillis();
				prevCompleteCount = completeCount;
			}
		}

		// The pacing thread is stopped and joined before the queues are cleared, so it cannot move
		// a frame into the decode queue afterwards.
		if (periodThread != null) {

			periodThread.stopThread();

			try {
				periodThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		periodThread = null;

		avChannel.videoDecodeFrameQueue.clear();
		avChannel.videoReceivedFrameQueue.clear();
		avChannel.mVideoWith = 0;
		avChannel.mVideoHeight = 0;

		if(mCamera.getSid() >= 0 && avChannel.getAVIndex() >= 0 && shouldNotifyOnStop){
			Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "start avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x2ff, 0" + avChannel.getChannel() + " 00 00 00 00 00 00 00 )");
			byte[] by = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getChannel());
			ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 767, by, by.length);
			// Retries every 100 ms while the send returns -20029 or -20021; any other result ends
			// the loop and is logged.
			while (ret == -20029
					|| ret == -20021) {
				try {
					synchronized(mCamera.getWaitLock()){
						mCamera.getWaitLock().wait(100);
					}
					ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 767, by, by.length);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x2ff, 0" + avChannel.getChannel() + " 00 00 00 00 00 00 00 )  return " + ret);
		}
		Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "===ThreadMediaCodecRecvVideo exit===");
	}

	/**
	 * Set by setDropNonIFrames and read on every frame in run; it is not volatile.
	 */
	private boolean dropNonIFrames = false;

	public void setDropNonIFrames(Boolean drop) {
		dropNonIFrames = drop;
	}

	PeriodThread periodThread = null;
	/**
	 * Counts frames passed to handleFrame; periodSum holds the sum of their clamped intervals, one
	 * fewer than this count.
	 */
	int handledFrameCount = 0;
	int periodSum = 0;

	long lastFrameTime = -1L;
	long lastTimestamp;
	long timeDiff;
	int sameTimestampCount = 0;
	int periodMs;

	/**
	 * The first frame goes straight to the decode queue. Later frames go to the received queue for
	 * PeriodThread to release. lastFrameTime holds the previous frame's timestamp and is -1 only
	 * before the first frame.
	 */
	private void handleFrame(AVFrame frame) {
		++handledFrameCount;

		if (lastFrameTime == -1L) {//第一帧
			avChannel.videoDecodeFrameQueue.enqueue(frame);
		} else {
			avChannel.videoReceivedFrameQueue.enqueue(frame);

			lastTimestamp = avChannel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp();
			timeDiff = lastTimestamp - lastFrameTime;

			// 5 ms becomes 10, 40 stays 40, 250 becomes 100. Intervals of 40 and 250 give periodMs
			// (40 + 100) / 2 = 70. Each term is at least 10, so periodMs is never below 10.
			periodSum += Math.max(Math.min(timeDiff, 100), 10);	//计算平均间隔,取10~100之间
			periodMs = periodSum / (handledFrameCount - 1);

			if (periodThread == null) {

				// Created lazily at the second frame, the first point where an interval exists.
				periodThread = new PeriodThread(avChannel, periodMs);
				periodThread.start();
			}

			periodThread.updatePeriod(periodMs);

			// Three device timestamps in a row equal to the previous one switch the channel to the
			// local clock; this method never switches it back.
			if (!avChannel.useLocalTimestamp && timeDiff == 0) {
				++sameTimestampCount;

				if (sameTimestampCount == 3) {
					avChannel.useLocalTimestamp = true;

					Logger.error("IOTCamera_ThreadMediaCodecRecvVideo", "useLocalTimestamp to compute timeDiff");
				}
			} else {
				sameTimestampCount = 0;
			}
		}

		// Stored from the same clock that computes the next interval, so the difference stays
		// consistent after a switch.
		lastFrameTime = avChannel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp();
	}

	/**
	 * Moves one frame per period from the received queue to the decode queue. diff is the overrun
	 * of the previous wait and is taken off the next one; a period with no time left does not wait.
	 */
	private static class PeriodThread extends Thread {
		private final AVChannel avChannel;

		private final Object lock = new Object();
		private volatile int period;
		private volatile boolean running = true;

		PeriodThread(AVChannel avChannel, int period) {
			this.avChannel = avChannel;

			updatePeriod(period);
		}

		public void updatePeriod(int period) {
			// Logs only on a change; volatile so the next wait in run uses the new value.
			if (period != this.period) {
				this.period = period;
				Logger.warn("IOTCamera_ThreadMediaCodecRecvVideo", "PeriodThread updatePeriod = " + period);
			}
		}

		@Override
		public void run() {
			Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "============PeriodThread Start============");

			AVFrame oldOrNewFrm = null;
			long diff = 0;

			while (running) {
				long startTime = System.currentTimeMillis();

				final int videoReceivedCount = avChannel.videoReceivedFrameQueue.size();
				final int videoDecodeCount = avChannel.videoDecodeFrameQueue.size();

				if (videoReceivedCount > 10 || videoDecodeCount > 10)
					Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", " videoReceivedCount = " + videoReceivedCount
							+ " videoDecodeCount = " + videoDecodeCount +	" diff = " + diff);

				oldOrNewFrm = avChannel.videoReceivedFrameQueue.dequeue();

				if (oldOrNewFrm != null) {
					avChannel.videoDecodeFrameQueue.enqueue(oldOrNewFrm);
				}

				// Above maxVideoCacheTime / period queued frames the loop moves the next frame
				// without waiting, draining the backlog; with 1000 and 40 that is more than 25.
				// period is at least 10 here, so the division is defined.
				if (videoReceivedCount > avChannel.maxVideoCacheTime / period) {//缓冲区满了
					diff = 0;
					continue;
				}

				long waitPeriod = Math.max(0, period - diff);

				try {
					synchronized (lock) {
						if (waitPeriod > 0)
							lock.wait(waitPeriod);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// An empty queue clears diff so a pause in input does not shorten later waits.
				if (oldOrNewFrm == null) {//如果是播放结束，不要误以为是因为 frameQueue.getSize() =0 => 网络不好,加快输出间隔
					diff = 0;
					continue;
				}

				// With period 40, a pass that took 46 ms leaves diff 6, so the next wait is 34 ms.
				diff = Math.max(System.currentTimeMillis() - startTime - waitPeriod, 0);
			}

			Logger.info("IOTCamera_ThreadMediaCodecRecvVideo", "============PeriodThread Exit============");
		}

		public void stopThread() {
			running = false;
			synchronized (lock) {
				// The notify cuts the current wait short so the thread can exit without finishing
				// the period.
				lock.notify();
			}
		}
	}
}
