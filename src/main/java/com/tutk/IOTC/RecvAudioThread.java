/*
 * Background loop that pulls audio frames for one AV channel. Once the camera session and the
 * channel's AV index are valid, it resets the byte counter and queues an IO control of type 768 to
 * start the stream. It then copies each received packet into an AVFrame on the channel's
 * AudioFrameQueue, passing it to the KY SDK listeners first when audio output is enabled. On exit
 * it clears that queue, sets the listen state to 0, and sends type 769 directly, retrying while
 * the send returns -20029 or -20021.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import logging.Logger;

public class RecvAudioThread extends Thread
{
  private final String logTag = "Debug_ThreadRecvAudio" + RecvAudioThread.class.getSimpleName();
  private Camera camera;
  private final AVChannel avChannel;
  private final String ioTag = "IOTCamera_ThreadRecvAudio";
  private final int bufferSize = 1280;
  private int lastRecvSize = 0;
  private volatile boolean running = true;

  public RecvAudioThread(AVChannel channel, Camera camera)
  {
    this.avChannel = channel;
    this.camera = camera;
  }

  public void stopRunning()
  {
    this.running = false;
  }

  public void run()
  {
    Logger.debug(ioTag, "=====ThreadRecvAudio   start ===mAVChannel:" + this.avChannel.getChannel());

    if (this.camera == null)
    {
      Logger.error(ioTag, "===ThreadRecvAudio   mCamera==null     exit------------------");
      return;
    }
    while ((this.running) && ((this.camera.getSid() < 0) || (this.avChannel.getAVIndex() < 0)))
    {
      try
      {
        synchronized (this.camera.getWaitLock())
        {
            this.camera.getWaitLock().wait(100L);
        }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }

    this.avChannel.AudioBPS = 0;
    // Both buffers are reused for every receive: buf holds up to 1280 bytes per packet and
    // frmInfoBuf holds 24 bytes of frame info.
    byte[] buf = new byte[bufferSize];
    byte[] frmInfoBuf = new byte[24];
    int[] nFrmNo = new int[1];
    // The start request is queued only if the wait ended with the thread still running and with a
    // valid session and index.
    if ((this.running) && (this.camera.getSid() >= 0) && (this.avChannel.getAVIndex() >= 0))
    {
      if (this.avChannel.getIOCtrlQueue() != null)
      {
        this.avChannel.getIOCtrlQueue().enqueue(this.avChannel.getAVIndex(), 768, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getAVIndex()));
      }
    }

    // The loop also ends once the channel's threadRecvAudio refers to a different thread, so
    // assigning a new thread to that field retires this one.
    while ((this.running) && (this == this.avChannel.threadRecvAudio))
    {
      if ((this.camera.getSid() < 0) || (this.avChannel.getAVIndex() < 0))
      {
        continue;
      }

      this.lastRecvSize = AVAPIs.avRecvAudioData(this.avChannel.getAVIndex(), buf, bufferSize, frmInfoBuf, 24, nFrmNo);

      if (this.lastRecvSize > 0)
      {
        // AudioBPS counts the bytes received since the reset before the loop.
        this.avChannel.AudioBPS += this.lastRecvSize;

        byte[] new_buf = new byte[this.lastRecvSize];
        System.arraycopy(buf, 0, new_buf, 0, this.lastRecvSize);
        AVFrame mAVFrame = new AVFrame(nFrmNo[0], (byte)0, frmInfoBuf, new_buf, this.lastRecvSize);
        if ((mAVFrame.frmData == null) || (mAVFrame.frmData.length <= 0)) continue;
        if (this.avChannel.isOutputAudioData())
        {
          for (InterfaceCtrl.SimpleKYSDKListener listener : this.camera.getSimpleKYSDKListeners())
          {
            // new_buf is a fresh copy for each frame, but frmInfoBuf is the single array that the
            // next receive overwrites.
            listener.TK_ReceiveAudioData(this.camera, this.avChannel.getChannel(), frmInfoBuf, new_buf);
          }
        }

        this.avChannel.AudioFrameQueue.enqueue(mAVFrame);
      }
      else if (this.lastRecvSize == -20014)
      {
        Logger.error(this.logTag, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
      }
      else
      {
        // A lost frame (-20014) is only logged, -20012 retries after 4 ms without logging, and
        // every other failure waits 33 ms and then logs the code.
        if (this.lastRecvSize != -20012)
        {
          try
          {
            Thread.sleep(33L);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
          Logger.error(this.logTag, "avRecvAudioData returns " + this.lastRecvSize);
        }
        else
        {
          try
          {
            Thread.sleep(4L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }

        }

      }

    }

    this.avChannel.AudioFrameQueue.clear();
    this.camera.setAudioListenState(0);

    if ((this.camera.getSid() >= 0) && (this.avChannel.getAVIndex() >= 0))
    {
      Logger.debug(ioTag, "start avSendIOCtrl(" + this.avChannel.getAVIndex() + ", 0x301, " + 0 + this.avChannel.getAVIndex() + " 00 00 00 00 00 00 00 )");
      byte[] b1 = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.avChannel.getAVIndex());
      int ret = AVAPIs.avSendIOCtrl(this.avChannel.getAVIndex(), 769, b1, b1.length);

      // If waiting throws, ret is unchanged and the loop waits again; any result other than these
      // two codes ends the loop.
      while ((ret == -20029) || (ret == -20021))
      {
        try
        {
          synchronized (this.camera.getWaitLock())
          {
              this.camera.getWaitLock().wait(100L);
          }
          ret = AVAPIs.avSendIOCtrl(this.avChannel.getAVIndex(), 769, b1, b1.length);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
      }
      Logger.debug(ioTag, "avSendIOCtrl(" + this.avChannel.getAVIndex() + ", 0x301, " + 0 + this.avChannel.getAVIndex() + " 00 00 00 00 00 00 00 )  return " + ret);
    }
    Logger.debug(ioTag, "===ThreadRecvAudio exit===");
  }
}
