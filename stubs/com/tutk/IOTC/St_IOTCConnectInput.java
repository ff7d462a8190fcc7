// Stand-in for the camera SDK's native struct St_IOTCConnectInput. Connect options for IOTCAPIs.IOTC_Connect_ByUIDEx.
package com.tutk.IOTC;

public class St_IOTCConnectInput {
    public int authenticationType;
    public String authKey;
    public int timeout;
}
