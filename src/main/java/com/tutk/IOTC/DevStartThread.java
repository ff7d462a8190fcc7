/*
 * Opens the AV client for one camera channel once the camera has an IOTC session, on its own
 * thread, and reports progress to both of the camera's listener lists. run polls until the session
 * id is non-negative and reports status 1. It then calls avClientStartEx when Camera.isAVAPI3 is
 * set, or avClientStart2 otherwise, and stores the returned index and service type on the
 * AVChannel. A non-negative index reports status 2 and ends the thread. A failure reports status
 * 6, 5 or 3 by error code and ends it, unless no listener is registered, in which case it tries
 * again. stopThread, called from another thread, clears the running flag and calls avClientStop or
 * avClientExit, depending on the stored index.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import logging.Logger;
import util.Preferences;

public class DevStartThread extends Thread
{
    private final String TAG = "IOTCamera_ThreadStartDev";
    private AVChannel avChannel = null;
    private Camera camera = null;
    /**
     * Passed as auth_type only on the AVAPI3 path; avClientStart2 does not take it.
     */
    private int authType = 0;
    /**
     * Written by stopThread on another thread and read at the top of each pass of the run loop;
     * volatile makes that write visible without a lock. Clearing it only prevents further passes;
     * a start call already in progress is left to the AV calls made in stopThread.
     */
    private volatile boolean running = true;
    private Object lock = new Object();

    public DevStartThread(AVChannel objChannel, Camera camera, int authType)
    {
        this.avChannel = objChannel;
        this.camera = camera;
        this.authType = authType;
    }

    /**
     * Uses the index stored by run. A non-negative index means a client was started, and it is
     * stopped with avClientStop. Otherwise (nothing stored yet, or a failed start) there is no
     * index to stop, so avClientExit is called with the session id and channel instead.
     */
    public void stopThread()
    {
        this.running = false;

        if (avChannel.getAVIndex() >= 0)
        {
            AVAPIs.avClientStop(avChannel.getAVIndex());
            Logger.debug(TAG, "ThreadStartDev " + "Stop [AVAPIs.avClientStop]" + "-avIndex = " + avChannel.getAVIndex());
        }
        else
        {
            AVAPIs.avClientExit(camera.getSid(), avChannel.getChannel());
            Logger.debug(TAG, "ThreadStartDev " + "Stop [AVAPIs.avClientExit]" + "-sid = " + camera.getSid() + ", avChannel = " + avChannel.getChannel());
        }

        synchronized (lock)
        {
            lock.notify();
        }
    }

    @Override
    public void run()
    {
        // A missing camera or channel ends the thread at once, with no listener callback.
        if (camera == null)
        {
            Logger.error(TAG, "===ThreadStartDev " + "mCamera==null exit===");
            return;
        }

        if (avChannel == null)
        {
            Logger.error(TAG, "===ThreadStartDev " + "mAVChannel==null exit===");
            return;
        }

        // Stays -1 until a start call returns.
        int result = -1;
        long servType;

        // Repeats only while waiting for a session, or after a failed start when no listener is
        // registered; every other path breaks out after one start attempt.
        while (running)
        {
            // A negative session id means the camera has no IOTC session yet. The thread waits up
            // to 100 ms on the camera's session lock (a notify on that lock ends the wait early),
            // then checks running and the id again.
            if (camera.getSid() < 0)
            {
                try
                {
                    synchronized (camera.getSessionLock())
                    {
                        camera.getSessionLock().wait(100);
                    }

                    continue;
                }
                catch (Exception e)
                {
                    // Any exception here, including an interrupt of the wait, is printed and the
                    // poll goes on, so only running=false ends the waiting.
                    e.printStackTrace();
                    continue;
                }
            }
            else
            {
                // Status 1 goes to both listener lists before each start attempt, so a retry
                // reports it again.
                for (IRegisterIOTCListener listener : camera.getIOTCListeners())
                    listener.receiveChannelInfo(camera, avChannel.getChannel(), 1);

                for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners())
                    listener.receiveChannelInfo(camera, avChannel.getChannel(), 1);
            }

            // 30 is the timeout for either start call; the AVAPI3 config field gives it in
            // seconds.
            int nTimeout = 30;
            // One-element out array that avClientStart2 fills with the server type. On the AVAPI3
            // path it stays {-1}, and the type comes from the out config instead.
            int servTypes[] = {-1};
            Logger.debug(TAG, "[ThreadStartDev]" + "-isAVAPI3 = " + Camera.isAVAPI3 + ", authType = " + authType);

            if (Camera.isAVAPI3)
            {
                // The security mode is remembered per device and channel under the key
                // SP_SECURITY_MODE + UID + channel; for example, UID "X" on channel 0 gives the
                // suffix "X0". When nothing is stored the mode is 2, and a stored -1 is also read
                // as 2.
                int securityModel = (Integer) Preferences.get(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), 2);
                securityModel = securityModel == -1 ? 2 : securityModel;
                St_AVClientStartInConfig av_client_in_config = new St_AVClientStartInConfig();
                St_AVClientStartOutConfig av_client_out_config = new St_AVClientStartOutConfig();
                av_client_in_config.iotc_session_id = camera.getSid();
                av_client_in_config.iotc_channel_id = avChannel.getChannel();
                av_client_in_config.timeout_sec = nTimeout;
                av_client_in_config.account_or_identity = camera.getAccount();
                av_client_in_config.password_or_token = camera.getPassword();
                av_client_in_config.resend = 1;
                av_client_in_config.security_mode = securityModel;

                Logger.debug(TAG, "[AVAPIs.avClientStart]" + "-    av_client_in_config.security_mode =  " + securityModel + "    ,getDevUID   :" + camera.getDevUID());

                av_client_in_config.auth_type = authType;
                result = AVAPIs.avClientStartEx(av_client_in_config, av_client_out_config);

                // On success the mode reported in the out config is saved, so the next start on
                // this device and channel asks for it. A failure resets it to 2 in the else branch
                // below.
                if (result >= 0)
                {
                    Preferences.put(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), av_client_out_config.security_mode);
                    Logger.debug(TAG, "[AVAPIs.avClientStart]" + "-Camera.SECURITY_MODE = " + av_client_out_config.security_mode);
                    AVAPIs.avClientSetRecvBufMaxSize(result, 10240);
                }
                // Read whether or not the start succeeded.
                servType = av_client_out_config.server_type;
            }
            else
            {
                result = AVAPIs.avClientStart2(camera.getSid(), camera.getAccount(), camera.getPassword(), nTimeout, servTypes, avChannel.getChannel(), camera.getResend());
                servType = servTypes[0];
            }

            // The index is stored even when it is negative, so after a failure stopThread sees a
            // negative index and takes the avClientExit branch.
            avChannel.setAVIndex(result);
            avChannel.setServiceType(servType);

            // Successfully
            if (result >= 0)
            {
                Logger.debug(TAG, "[AVAPIs.avClientStart]" + "-result = " + result + ", sid = " + camera.getSid() + ", servType = " + servTypes[0] + ", avChannel = " + avChannel.getChannel() + ", resend = " + camera.getResend()[0]);
                // Caps the receive buffer of the new AV index at 10240.
                AVAPIs.avClientSetRecvBufMaxSize(result, 10240);

                // Each listener gets the raw index through debugChannelInfo, then status 2.
                for (IRegisterIOTCListener listener : camera.getIOTCListeners())
                {
                    listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                    listener.receiveChannelInfo(camera, avChannel.getChannel(), 2);
                }

                for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners())
                {
                    listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                    listener.receiveChannelInfo(camera, avChannel.getChannel(), 2);
                }
                // One successful start ends the thread.
                break;
            }
            else
            {
                // A failed start sets the saved security mode back to 2 for the next attempt on
                // this device and channel.
                Preferences.put(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), 2);
                Logger.error(TAG, "[AVAPIs.avClientStart]" + "-error" + "  -result = " + result + ", sid = " + camera.getSid() + ", servType = " + servTypes + ", avChannel = " + avChannel.getChannel() + ", resend = " + camera.getResend());

                // No listener attached yet: try again
                if (camera.getIOTCListeners().size() == 0 && camera.getSimpleIOTCListeners().size() == 0)
                {
                    Logger.error(TAG, "===ThreadStartDev " + "  " + "mIOTCListeners.size() == 0   ");
                    // The session is still open, so the loop starts the next attempt at once, with
                    // no delay. This repeats until a listener registers, a start succeeds or
                    // stopThread clears running.
                    continue;
                }

                // The error code picks the status sent after debugChannelInfo: -20016 or -20011
                // give 6, -20009 or -20040 give 5, and any other negative code gives 3. For
                // example, -20009 reaches the second branch and reports 5.
                if (result == -20016 || result == -20011)
                {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 6);
                    }

                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 6);
                    }

                }
                else if ((result == -20009) || (result == -20040))
                {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 5);
                    }

                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 5);
                    }

                }
                else
                {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 3);
                    }

                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners())
                    {
                        listener.debugChannelInfo(camera, avChannel.getChannel(), result);
                        listener.receiveChannelInfo(camera, avChannel.getChannel(), 3);
                    }
                }
                // When listeners are present, a failure is reported once and the thread ends
                // without retrying.
                break;
            }
        }

        Logger.debug(TAG, "===ThreadStartDev " + "exit===");
    }
}
