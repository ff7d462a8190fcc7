/*
 * Background loop that receives IO control messages for one AV channel of a camera. It first
 * waits, rechecking every second, until the camera has a non-negative session id and the channel
 * has a non-negative AV index. It then calls avRecvIOCtrl with a ten-second timeout. Three message
 * types update shared AVChannel state or send a reply, and every received message is then passed
 * to both of the camera's listener lists. stopRunning clears a volatile flag that ends both loops.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.util.Iterator;
import logging.Logger;
import util.Preferences;

public class IOCtrlRecvThread extends Thread
{
  private final String logTag = "Debug_ThreadRecvIOCtrl" + IOCtrlRecvThread.class.getSimpleName();
  private Camera camera;
  private AVChannel avChannel;
  private final String ioTag = "IOTCamera_ThreadRecvIOCtrl";
  private final int timeoutMs = 10000;
  private volatile boolean running = true;

  private StringBuilder sb = null;
  private final String hexDigits = "0123456789ABCDEF";

  public IOCtrlRecvThread(AVChannel channel, Camera camera)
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
    Logger.debug(ioTag, "=====ThreadRecvIOCtrl   start ===");

    if (this.camera == null)
    {
      Logger.error(ioTag, "===ThreadRecvIOCtrl mCamera==null exit===");
      return;
    }

    while ((this.running) && ((this.camera.getSid() < 0) || (this.avChannel.getAVIndex() < 0)))
    {
      try
      {
        synchronized (this.camera.getWaitLock())
        {
            this.camera.getWaitLock().wait(1000L);
        }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }

    }

    // typePtr receives the message type; content is reused for every receive, so each message is
    // copied to an exact-size array before it is used.
    int[] typePtr = new int[1];
    byte[] content = new byte[10240];
    while (this.running)
    {
      if ((this.camera.getSid() < 0) || (this.avChannel.getAVIndex() < 0)) continue;

      int ret = AVAPIs.avRecvIOCtrl(this.avChannel.getAVIndex(), typePtr, content, content.length, timeoutMs);

      if (ret >= 0)
      {
        Logger.debug(ioTag, "avRecvIOCtrl(" + this.avChannel.getAVIndex() + ", 0x" + Integer.toHexString(typePtr[0]) + ", " + hexDump(content, ret) + ")");

        byte[] realContent = new byte[ret];
        System.arraycopy(content, 0, realContent, 0, realContent.length);
        int ch;
        switch (typePtr[0])
        {
          case 811:
            // Layout is a little-endian int channel at offset 0, an int format at 4, then sample,
            // bit, channel-count and av-serv-channel bytes at 8 to 11; a shorter payload is only
            // forwarded to listeners.
            if (realContent.length < 12)
              break;
            ch = Packet.byteArrayToInt_Little(realContent, 0);
            int format = Packet.byteArrayToInt_Little(realContent, 4);
            byte sample = realContent[8];
            byte bitdata = realContent[9];
            byte channels = realContent[10];
            byte avservchannel = realContent[11];

            Logger.debug(ioTag, "IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP channel = " + ch + ", format = " + format + ", sample = " + sample + ", bitdata = " + bitdata + ", channels = " + channels + ", avservchannel = " + avservchannel);

            // Only the first AVChannel whose number matches ch is changed; its codec and sample
            // rate are left alone when this thread's own channel uses a custom format.
            for (AVChannel avChannel : this.camera.getmAVChannels())
            {
              if (avChannel.getChannel() != ch)
                continue;
              if (!this.avChannel.isCustomFormat)
              {
                avChannel.mAudioSpeakCodec = format;
                avChannel.setSampleRate(sample);
              }
              // Any value other than 1 is stored as 0, so 2 becomes 0.
              if (avservchannel != 1)
              {
                avservchannel = 0;
              }
              avChannel.setAvservchannel(avservchannel);

              break;
            }

            break;
          case 912:
            // The payload is a little-endian channel followed by an interval in seconds; the
            // interval is stored on the matching channel and echoed back as type 913 on this
            // thread's channel.
            if (realContent.length < 8)
              break;
            ch = Packet.byteArrayToInt_Little(realContent, 0);
            int seconds = Packet.byteArrayToInt_Little(realContent, 4);

            for (AVChannel avChannel : this.camera.getmAVChannels())
            {
              if (avChannel.getChannel() != ch)
                continue;
              avChannel.flowInfoInterval = seconds;

              this.camera.TK_sendIOCtrlToChannel(this.avChannel.getChannel(), 913, AVIOCTRLDEFs.SMsgAVIoctrlGetFlowInfoResp.parseContent(ch, avChannel.flowInfoInterval));

              break;
            }

            break;
          case 32770:
            // The preference key joins the security-mode prefix, the device UID and the channel
            // number.
            Preferences.putInt(Camera.SP_SECURITY_MODE + this.camera.getDevUID() + this.avChannel.getChannel(), 2);
        }

        IRegisterIOTCListener l = null;
        // The update clause runs after next() has assigned l, so each registered listener receives
        // the type and the copied payload once, in iteration order.
        for (Iterator iterator = this.camera.getIOTCListeners().iterator(); iterator.hasNext(); l.receiveIOCtrlData(this.camera, this.avChannel.getChannel(), typePtr[0], realContent)) l = (IRegisterIOTCListener)iterator.next();

        InterfaceCtrl.SimpleIRegisterIOTCListener l2 = null;
        for (Iterator simpleIterator = this.camera.getSimpleIOTCListeners().iterator(); simpleIterator.hasNext(); l2.receiveIOCtrlData(this.camera, this.avChannel.getChannel(), typePtr[0], realContent)) l2 = (InterfaceCtrl.SimpleIRegisterIOTCListener)simpleIterator.next();

      }
      else
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

    }

    Logger.debug(ioTag, "===ThreadRecvIOCtrl exit===");
  }

  /**
   * Writes two uppercase hex digits and a space per byte, stopping after len bytes. For example,
   * 0x3C gives "3C ", and -1 gives "FF " because the mask drops the sign bits.
   */
  private String hexDump(byte[] buf, int len)
  {
    if (buf == null) return null;

    this.sb = new StringBuilder(buf.length * 2);
    int i = 0;
    for (byte by : buf)
    {
      this.sb.append(hexDigits.charAt((by & 0xF0) >> 4)).append(hexDigits.charAt(by & 0xF)).append(" ");
      if (++i >= len) {
        break;
      }
    }
    return this.sb.toString();
  }
}
