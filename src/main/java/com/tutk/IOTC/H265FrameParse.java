/*
 * Extracts the H.265 codec configuration from an Annex B frame. It finds a VPS, then an SPS after
 * it, then a PPS after that, and then the next start code of any type. All of them, start codes
 * included, are copied from the VPS start up to that next start code into one array, which is
 * returned as the only list element. If any of the four is missing, null is returned. The three
 * parameter sets are also logged as hex, and nalLengthCheck passes frames through unchanged.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.FrameParse;

import java.util.ArrayList;

import logging.Logger;

class H265FrameParse implements FrameParse {

    /**
     * Only the three-byte form is matched; a four-byte start code is found by checking for a zero
     * byte just before the match.
     */
    private static final byte[] startCode = {0x00, 0x00, 0x01};

    @Override
    public ArrayList<byte[]> getCsd(byte[] data, int totalSize) {
        int vpsStartIndex = -1;
        int vpsLength = 3;
        // The bound keeps data[i + 3] in range. The NAL type is bits 1 to 6 of the header byte, so
        // 0x40 gives 32 (VPS), 0x42 gives 33 and 0x44 gives 34.
        for (int i = 0; i < totalSize - 4; i++) {
            if (startCode[0] == data[i]
                    && startCode[1] == data[i + 1]
                    && startCode[2] == data[i + 2]
                    && ((data[i + 3] >> 1) & 0x3f) == 32) // VPS
            {
                // include a leading zero byte of a four-byte start code
                if (i > 0 && 0 == data[i - 1]) {
                    vpsStartIndex = i - 1;
                    vpsLength = 4;
                } else {
                    vpsStartIndex = i;
                    vpsLength = 3;
                }
                break;
            }
        }

        if (vpsStartIndex == -1) {
            Logger.error("[H265Parse]", "getCsd: vpsStartIndex == -1");
            return null;
        }

        int spsStartIndex = -1;
        int spsLength = vpsLength;
        // Each search starts after the previous start code, so data[i - 1] below stays in range
        // without an i > 0 check.
        for (int i = vpsStartIndex + vpsLength; i < totalSize - 4; i++) {
            if (startCode[0] == data[i]
                    && startCode[1] == data[i + 1]
                    && startCode[2] == data[i + 2]
                    && ((data[i + 3] >> 1) & 0x3f) == 33) // SPS
            {
                if (0 == data[i - 1]) {
                    spsStartIndex = i - 1;
                    spsLength = 4;
                } else {
                    spsStartIndex = i;
                    spsLength = 3;
                }
                break;
            }
        }

        if (spsStartIndex == -1) {
            Logger.error("[H265Parse]", "getCsd: spsStartIndex == -1");
            return null;
        }

        int ppsStartIndex = -1;
        int ppsLength = spsLength;
        for (int i = spsStartIndex + spsLength; i < totalSize - 4; i++) {
            if (startCode[0] == data[i]
                    && startCode[1] == data[i + 1]
                    && startCode[2] == data[i + 2]
                    && ((data[i + 3] >> 1) & 0x3f) == 34) // PPS
            {
                if (0 == data[i - 1]) {
                    ppsStartIndex = i - 1;
                    ppsLength = 4;
                } else {
                    ppsStartIndex = i;
                    ppsLength = 3;
                }
                break;
            }
        }

        if (ppsStartIndex == -1) {
            Logger.error("[H265Parse]", "getCsd: ppsStartIndex == -1");
            return null;
        }

        int nextNalPos = -1;
        // Any start code ends the PPS; its own leading zero, if there is one, is left out of the
        // copy.
        for (int i = ppsStartIndex + ppsLength; i < totalSize - 4; i++) {
            if (startCode[0] == data[i] && startCode[1] == data[i + 1]
                    && startCode[2] == data[i + 2]) {
                if (0 == data[i - 1]) {
                    nextNalPos = i - 1;
                } else {
                    nextNalPos = i;
                }
                break;
            }
        }
        if (nextNalPos == -1) {
            Logger.error("[H265Parse]", "getCsd: nextNalPos == -1");
            return null;
        }
        ArrayList<byte[]> results = new ArrayList<>();
        // For example, a VPS with a four-byte code at index 0 and the next NAL at index 80 give an
        // 80-byte array.
        byte[] csd = new byte[nextNalPos - vpsStartIndex];
        System.arraycopy(data, vpsStartIndex, csd, 0, csd.length);
        results.add(csd);
        // The hex dumps are for the log only and do not change the result.
        StringBuilder buffer = new StringBuilder();
        for (int i = vpsStartIndex; i < spsStartIndex; i++) {
            int value = data[i] & 0xff;
            if ((value) < 16) buffer.append("0");
            buffer.append(Integer.toHexString(value)).append(" ");
        }
        Logger.info("[H265Parse]", "getCsd: vps size = " + (spsStartIndex - vpsStartIndex) + " value = " + buffer);
        buffer = new StringBuilder();
        for (int i = spsStartIndex; i < ppsStartIndex; i++) {
            int value = data[i] & 0xff;
            if ((value) < 16) buffer.append("0");
            buffer.append(Integer.toHexString(value)).append(" ");
        }
        Logger.info("[H265Parse]", "getCsd: sps size = " + (ppsStartIndex - spsStartIndex) + " value = " + buffer);
        buffer = new StringBuilder();
        for (int i = ppsStartIndex; i < nextNalPos; i++) {
            int value = data[i] & 0xff;
            if ((value) < 16) buffer.append("0");
            buffer.append(Integer.toHexString(value)).append(" ");
        }
        Logger.info("[H265Parse]", "getCsd: pps size = " + (nextNalPos - ppsStartIndex) + " value = " + buffer);
        return results;
    }

    /**
     * Returns the given array as it is and ignores len.
     */
    @Override
    public byte[] nalLengthCheck(byte[] frame, int len) {
        return frame;
    }
}
