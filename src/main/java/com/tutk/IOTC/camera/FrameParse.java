/*
 * Declares two parsing steps, each taking a buffer together with its valid length.
 */
package com.tutk.IOTC.camera;

import java.util.ArrayList;

/**
 * Splits codec configuration out of a video stream and normalises NAL start codes.
 */
public interface FrameParse {

    ArrayList<byte[]> getCsd(byte[] data, int length);

    byte[] nalLengthCheck(byte[] data, int length);
}
