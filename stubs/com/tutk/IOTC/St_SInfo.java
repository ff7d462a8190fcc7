// Stand-in for the camera SDK's native struct St_SInfo. Session info filled by IOTCAPIs.IOTC_Session_Check.
package com.tutk.IOTC;

public class St_SInfo {
    public byte Mode;
}
