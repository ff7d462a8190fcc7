// Stand-in for the camera SDK's region type, passed to TUTKGlobalAPIs.TUTK_Set_Region.
package com.tutk.IOTC;

public enum Region {
    REGION_ALL
}
