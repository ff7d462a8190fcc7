// Stand-in for the camera SDK's native global API (region and licence). The licence is always
// refused: no key passes.
package com.tutk.IOTC;

public class TUTKGlobalAPIs {
    public static final int LICENSE_REFUSED = -1;

    public static int TUTK_Set_Region(Region region) {
        return 0;
    }

    public static int TUTK_SDK_Set_License_Key(String key) {
        return LICENSE_REFUSED;
    }
}
