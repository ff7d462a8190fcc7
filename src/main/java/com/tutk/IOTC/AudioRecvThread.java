/*
 * Waits until the camera session id and the channel's AV index are both valid, enqueues a start
 * message on the channel's IO-control queue, then receives audio frames in a loop and hands each
 * one to both kinds of video data listener registered on the camera. The loop ends when
 * stopReceiving clears the flag or when avChannel.threadOnlyRecvAudioData no longer refers to this
 * thread. On exit it enqueues a stop message and sets the camera's audio listen state to 0.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import logging.Logger;

public class AudioRecvThread extends Thread {

	private final String logTag = "IOTCamera_ThreadOnlyRecvAudioData" ;
	private final int bufferSize = 1280;
	/**
	 * Cleared from another thread by stopReceiving, so it is volatile; both loops in run check it.
	 */
	private volatile boolean  threadDestroyEnable = true;
	private AVChannel avChannel;
	private Camera mCamera;

	public AudioRecvThread(AVChannel ch, Camera camera){
		super();
		this.avChannel = ch ;
		this.mCamera = camera;
	}

	public void stopReceiving(){
		threadDestroyEnable = false;
	}

	@Override
	public void run() {

		Logger.info(logTag, "=====ThreadOnlyRecvAudioData   start ===");

		if(mCamera==null){
			Logger.error(logTag, "===ThreadOnlyRecvAudioData   mCamera==null     exit------------------");
			return ;
		}
		// Polls every 100 ms on the camera's wait lock; a notify on that lock ends a wait early.
		while(threadDestroyEnable)
		{
			if(mCamera.getSid() >= 0 && avChannel.getAVIndex() >= 0)
			{
				break;
			}

			try
			{
				synchronized(mCamera.getWaitLock()){
					mCamera.getWaitLock().wait(100);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		avChannel.AudioBPS = 0;
		byte[] arrayFrameData = new byte[bufferSize];
		byte[] arrayFrameInfo = new byte[24];

		int[] pnFrameNumber = new int[1];

		// The start message is enqueued only if the wait loop ended because the connection became
		// ready, not because stopReceiving was called.
		if (threadDestroyEnable && mCamera.getSid() >= 0 && avChannel.getAVIndex() >= 0)
		{
			if(avChannel.getIOCtrlQueue() != null) avChannel.getIOCtrlQueue().enqueue(avChannel.getAVIndex(), 768, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getAVIndex()));
		}

		// If the channel has assigned a newer thread to threadOnlyRecvAudioData, this one leaves,
		// so only the current receiver keeps reading.
		while(threadDestroyEnable && this == avChannel.threadOnlyRecvAudioData )
		{
			if(mCamera.getSid() < 0 || avChannel.getAVIndex() <0)
				continue;

			int ret = AVAPIs.avRecvAudioData(avChannel.getAVIndex(), arrayFrameData, arrayFrameData.length, arrayFrameInfo, arrayFrameInfo.length, pnFrameNumber);
			lastResult = ret;

			if (ret > 0)
			{
				// Only ret bytes are copied out, because the shared buffer is overwritten by the
				// next receive; ret 320 gives a 320-byte array.
				byte[] frmData = new byte[ret];
				System.arraycopy(arrayFrameData, 0, frmData, 0, ret);
				AVFrame frame = new AVFrame(pnFrameNumber[0], (byte) 0, arrayFrameInfo, frmData, lastResult);
				Logger.info("robin", "=====avRecvAudioData   AVFrame ==" +  "    FrmNo:" + frame.getFrmNo() + "  TimeStamp:" +frame.getTimeStamp());

				if(frame.frmData == null || frame.frmData.length <= 0)
				{
					Logger.info(logTag,"avRecvAudioData frame.frmData==null  || frame.frmData.length <= 0");
					continue;
				}

				for(IRegisterVideoDataListener  videoDataListener:mCamera.getVideoDataListeners()){
					videoDataListener.onRecvAudioData(mCamera, avChannel.getChannel(), pnFrameNumber[0], frame.getTimeStamp(), frmData);
				}

				for(InterfaceCtrl.SimpleIRegisterVideoDataListener  videoDataListener:mCamera.getSimpleVideoDataListeners()){
					videoDataListener.onRecvAudioData(mCamera, avChannel.getChannel(), pnFrameNumber[0], frame.getTimeStamp(), frmData);
				}

			}
			else
			{
				switch (ret) {
					// This code waits only 4 ms before retrying, against 33 ms for other negative
					// results.
					case -20012:
					{
						try
						{
							Thread.sleep(4);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						break;
					}
					case -20014:
					{
						Logger.info(logTag, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
						break;
					}
					default:
					{
						try
						{
							Thread.sleep(33);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						Logger.info(logTag, "avRecvAudioData returns " + lastResult);
						break;
					}
				}

			}
		}

		// Runs on every exit from the receive loop, including stopReceiving before the connection
		// was ever ready.
		if(avChannel.getIOCtrlQueue() != null) avChannel.getIOCtrlQueue().enqueue(avChannel.getAVIndex(), 769, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getAVIndex()));

		mCamera.setAudioListenState(0);
		Logger.info(logTag, "===ThreadOnlyRecvAudioData exit===");
	}

	private int lastResult = 0;

}
