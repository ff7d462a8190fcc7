// Stand-in for the camera SDK's native struct St_AvIdentity. An identity entry of the AV server's identity callback.
package com.tutk.IOTC;

public class St_AvIdentity {
}
