// Stand-in for the camera SDK's native IOTC session API: plays a camera in-process. A well-formed
// UID (20 ASCII letters/digits) connects at once; channel 0 is the device's main channel and free
// channels are handed out from 1.
package com.tutk.IOTC;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {
    /** Returned for a UID the device network does not know (any malformed UID). */
    public static final int IOTC_ER_BAD_UID = -19;
    public static final int IOTC_ER_INVALID_SID = -14;
    /** The connection mode every session reports. */
    public static final byte SESSION_MODE = 2;

    private static final class Session {
        final byte usedAuthKey;
        final BitSet channels = new BitSet();

        Session(byte usedAuthKey) {
            this.usedAuthKey = usedAuthKey;
        }
    }

    private static final AtomicInteger nextSid = new AtomicInteger();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    static boolean isOpen(int sid) {
        return sessions.containsKey(sid);
    }

    public static int IOTC_Initialize2(int udpPort) {
        return 0;
    }

    public static int IOTC_DeInitialize() {
        sessions.clear();
        return 0;
    }

    public static int IOTC_Setup_Session_Alive_Timeout(int seconds) {
        return 0;
    }

    public static int IOTC_WakeUp_Setup_Auto_WakeUp(int enable) {
        return 0;
    }

    public static int IOTC_Get_SessionID() {
        return nextSid.getAndIncrement();
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return connect(uid, sid, false);
    }

    public static int IOTC_Connect_ByUIDEx(String uid, int sid, St_IOTCConnectInput in) {
        return connect(uid, sid, in.authKey != null && !in.authKey.isEmpty());
    }

    private static int connect(String uid, int sid, boolean authKey) {
        if (uid == null || !uid.matches("[A-Za-z0-9]{20}")) return IOTC_ER_BAD_UID;
        sessions.put(sid, new Session((byte) (authKey ? 1 : 0)));
        return sid;
    }

    /** Connecting never waits here, so there is nothing to stop. */
    public static int IOTC_Connect_Stop_BySID(int sid) {
        return 0;
    }

    public static int IOTC_Session_Close(int sid) {
        return sessions.remove(sid) == null ? IOTC_ER_INVALID_SID : 0;
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        if (!isOpen(sid)) return IOTC_ER_INVALID_SID;
        info.Mode = SESSION_MODE;
        return 0;
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        Session s = sessions.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        info.isUseAuthkey = s.usedAuthKey;
        return 0;
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        Session s = sessions.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        synchronized (s.channels) {
            int ch = s.channels.nextClearBit(1);
            s.channels.set(ch);
            return ch;
        }
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        Session s = sessions.get(sid);
        if (s == null) return IOTC_ER_INVALID_SID;
        synchronized (s.channels) {
            s.channels.clear(channel);
        }
        return 0;
    }
}
