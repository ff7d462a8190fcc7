// Stand-in for the camera SDK's native struct St_AVServStartOutConfig. Output of AVAPIs.avServStartEx (nothing in it is read).
package com.tutk.IOTC;

public class St_AVServStartOutConfig {
}
