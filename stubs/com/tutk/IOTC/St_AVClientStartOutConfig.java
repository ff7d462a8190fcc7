// Stand-in for the camera SDK's native struct St_AVClientStartOutConfig. Output of AVAPIs.avClientStartEx.
package com.tutk.IOTC;

public class St_AVClientStartOutConfig {
    public int security_mode;
    public int server_type;
}
