// Stand-in for the camera SDK's native struct St_SInfoEx. Extended session info filled by IOTCAPIs.IOTC_Session_Check_Ex.
package com.tutk.IOTC;

public class St_SInfoEx {
    public byte isUseAuthkey;
}
