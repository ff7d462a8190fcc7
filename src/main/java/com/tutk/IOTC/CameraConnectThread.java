/*
 * Makes one connection attempt for a camera on a background thread. If the camera has no valid SID
 * and the thread has not been stopped, it reserves a session ID and connects by the camera's UID,
 * using the extended call with the auth key when one is set and the parallel call otherwise. The
 * result is stored as the camera's SID. Both kinds of listener get receiveSessionInfo with 1
 * before the attempt, then 2 on success or a status number chosen from the negative result. On
 * success the camera's session lock is notified. stopConnect can abort a connect still in progress
 * through the reserved session ID.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.IOTC.camera.InterfaceCtrl;

import logging.Logger;

/**
 * 连接设备,独立成一个线程进行操作
 */
public class CameraConnectThread extends Thread {
    /**
     * The auth key is read once in the constructor, so later changes on the camera are not seen by
     * this thread.
     */
    private Camera camera;
    private String authKey;

    private final String tag = "IOTCamera_ThreadConnectDev";

    public CameraConnectThread(Camera mCamera) {
        this.camera = mCamera;
        this.authKey = mCamera.getAuthKey();
    }
    /**
     * Set from another thread by stopConnect and checked only before the attempt starts, hence
     * volatile.
     */
    private volatile boolean running = true;
    /**
     * Holds the session ID from IOTC_Get_SessionID while a connect call is pending and is -1
     * otherwise, so stopConnect knows what to stop.
     */
    private int reservedSid = -1;

    /**
     * Clears the run flag and, if a connect is pending, stops it by its reserved session ID, which
     * makes the blocking connect call return.
     */
    public void stopConnect() {
        running = false;

        if (reservedSid >= 0) {
            // 断开已建立的连接
            IOTCAPIs.IOTC_Connect_Stop_BySID(reservedSid);
            Logger.info(tag, "ThreadConnectDev Stop [IOTCAPIs.IOTC_Connect_Stop_BySID]" + "-sid = " + reservedSid);
            reservedSid = -1;
        }
    }

    @Override
    public void run() {
        int result;
        int checkCode;
        St_SInfoEx sInfo = null;
        St_IOTCConnectInput stInConnectInput = null;
        if (camera == null) {
            Logger.error(tag, "===ThreadConnectDev mCamera==null exit===");
            return;
        }
        // Runs only when the camera has no valid SID, so a camera that is already connected makes
        // this thread exit at once.
        while (running && camera.getSid() < 0) {
            //"======通知该设备在重连接中=="
            for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                // Status 1 is sent to every listener before the attempt.
                listener.receiveSessionInfo(camera, 1);
            }
            for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                listener.receiveSessionInfo(camera, 1);
            }
            //生成一个没有被占用或释放的SessionID
            reservedSid = IOTCAPIs.IOTC_Get_SessionID();
            Logger.info(tag, "[IOTCAPIs.IOTC_Get_SessionID]" + "-sid = " + reservedSid + ", uid = " + camera.getDevUID());
            // If no session ID could be reserved, no connect is made, and the failure branch below
            // reports the camera's existing negative SID.
            if (reservedSid >= 0) {
                //连接之指定的UID设备，,sid：生成的SessionID，例如从IOTCAPIs.IOTC_Get_SessionID()取得
                if (!TextUtils.isEmpty(authKey)) {
                    // With an auth key, the key and connect settings go in the input struct for
                    // the extended connect.
                    stInConnectInput = new St_IOTCConnectInput();
                    stInConnectInput.authenticationType = 0;
                    stInConnectInput.authKey = authKey;
                    stInConnectInput.timeout = 10;
                    result = IOTCAPIs.IOTC_Connect_ByUIDEx(camera.getDevUID(), reservedSid, stInConnectInput);
                } else {
                    result = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.getDevUID(), reservedSid);
                }
                // A non-negative result is the new SID, and a negative one is an error code kept
                // in the same field. The reservation is cleared so stopConnect no longer targets a
                // connect that has already returned.
                camera.setSid(result);
                reservedSid = -1;
            }
            if (camera.getSid() >= 0) {
                //======成功连接时候,调用IOTC_Session_Check_Ex()取得以上连接的信息==========
                sInfo = new St_SInfoEx();
                // Fills sInfo for the new session; only isUseAuthkey is kept, and checkCode is
                // only logged.
                checkCode = IOTCAPIs.IOTC_Session_Check_Ex(camera.getSid(), sInfo);
                camera.setIsUseAuthkey(sInfo.isUseAuthkey);
                Logger.info(tag, "isStopConnect---isUseAuthkey:" + sInfo.isUseAuthkey + ", checkCode = " + checkCode);
                Logger.info(tag, "[IOTC_Connect]-result = " + camera.getSid() + ", UID = " + camera.getDevUID() + ", SID = " + reservedSid);
                for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                    listener.debugSessionInfo(camera, camera.getSid());
                    listener.receiveSessionInfo(camera, 2);
                }
                for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                    listener.debugSessionInfo(camera, camera.getSid());
                    listener.receiveSessionInfo(camera, 2);
                }
                //连接成功,则调用notify
                synchronized (camera.getSessionLock()) {
                    // Wakes one thread waiting on the camera's session lock (DevStartThread), and
                    // only after a successful connect; a failed attempt wakes nobody here. The
                    // monitor must be held for notify, or IllegalMonitorStateException is thrown.
                    camera.getSessionLock().notify();
                }
            } else {
                // Each known negative result maps to one status number sent after
                // debugSessionInfo. For example, -15 sends 4; -19 and -42 both send 12; -13 and
                // -23 send 6; -46 and -68 send 13; and -69 and any unlisted code send 8.
                Logger.error(tag, "[IOTC_Connect]-result = " + camera.getSid() + ", UID = " + camera.getDevUID() + ", SID = " + reservedSid);
                // 按连接错误码通知对应的连接状态
                if (camera.getSid() == -22) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 3);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 3);
                    }
                } else if (camera.getSid() == -69) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 8);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 8);
                    }
                } else if (camera.getSid() == -19) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 12);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 12);
                    }
                } else if (camera.getSid() == -10) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 9);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 9);
                    }
                } else if (camera.getSid() == -13
                        || camera.getSid() == -23) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 6);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 6);
                    }
                } else if (camera.getSid() == -15) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 4);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 4);
                    }
                } else if (camera.getSid() == -40) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 7);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 7);
                    }
                } else if (camera.getSid() == -64) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 10);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 10);
                    }
                } else if (camera.getSid() == -48) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 11);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 11);
                    }
                } else if (camera.getSid() == -42) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 12);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 12);
                    }
                } else if (camera.getSid() == -46 || camera.getSid() == -68) {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 13);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 13);
                    }
                } else {
                    for (IRegisterIOTCListener listener : camera.getIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 8);
                    }
                    for (InterfaceCtrl.SimpleIRegisterIOTCListener listener : camera.getSimpleIOTCListeners()) {
                        listener.debugSessionInfo(camera, camera.getSid());
                        listener.receiveSessionInfo(camera, 8);
                    }
                }
            }
            // The unconditional break limits each run to a single attempt, whatever its outcome.
            break;
        }
        Logger.info(tag, "===ThreadConnectDev exit===");
    }
}
