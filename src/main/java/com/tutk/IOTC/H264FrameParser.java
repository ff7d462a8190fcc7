/*
 * Splits an H.264 Annex B buffer into SPS, PPS and IDR pieces and gives each piece a four-byte
 * start code. getCsd finds the first SPS (type 7), then the first PPS (type 8) after it, then the
 * first IDR slice (type 5) after that. Each piece runs from its start code up to the next piece's
 * start code, and the IDR piece runs to length. The prefix lengths it records are kept in fields
 * between calls. nalLengthCheck reads those fields to decide whether a frame must be rebuilt or
 * can pass through unchanged.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.FrameParse;

import java.util.ArrayList;

import logging.Logger;

class H264FrameParser implements FrameParse {
    /**
     * A match on these three bytes is treated as a four-byte prefix when the byte just before it
     * is also zero.
     */
    private static final byte[] START_CODE = new byte[]{0x00, 0x00, 0x01};
    /**
     * -1 until getCsd first finds the unit. Each later successful find overwrites it, so
     * nalLengthCheck sees the result of the most recent parse.
     */
    private int spsPrefixLen = -1;
    private int ppsPrefixLen = -1;
    private int idrPrefixLen = -1;

    @Override
    public ArrayList<byte[]> getCsd(byte[] streamData, int length) {
        int i;
        int nalH264SpsStartIndex = -1;
        // The bound keeps i + 3 inside length. The NAL type is the low five bits of the byte after
        // the start code.
        for (i = 0; i < length - 4; i++) {
            if ((START_CODE[0] == streamData[i]) && (START_CODE[1] == streamData[i + 1]) && (START_CODE[2] == streamData[i + 2]) && (7 == (streamData[i + 3] & 0x1F))) {
                if (i > 0 && 0 == streamData[i - 1]) {
                    spsPrefixLen = 4;
                    nalH264SpsStartIndex = i - 1;
                } else {
                    spsPrefixLen = 3;
                    nalH264SpsStartIndex = i;
                }
                break;
            }
        }
        if (nalH264SpsStartIndex == -1) {
            Logger.error("[H264Parse]", "getCsd: nalH264SpsStartIndex == -1");
            return null;
        }

        int nalH264PpsStartIndex = -1;
        // The search starts past the SPS prefix so it cannot match the SPS start code again. Here
        // i is at least 3, so reading i - 1 needs no bounds guard.
        for (i = nalH264SpsStartIndex + spsPrefixLen; i < length - 4; i++) {
            if ((START_CODE[0] == streamData[i]) && (START_CODE[1] == streamData[i + 1]) && (START_CODE[2] == streamData[i + 2]) && (8 == (streamData[i + 3] & 0x1F))) {
                if (0 == streamData[i - 1]) {
                    ppsPrefixLen = 4;
                    nalH264PpsStartIndex = i - 1;
                } else {
                    ppsPrefixLen = 3;
                    nalH264PpsStartIndex = i;
                }
                break;
            }
        }
        if (nalH264PpsStartIndex == -1) {
            Logger.error("[H264Parse]", "getCsd: nalH264PpsStartIndex == -1");
            return null;
        }

        int idrStartIndex = -1;
        // As with the PPS search, this begins past the PPS prefix.
        for (i = nalH264PpsStartIndex + ppsPrefixLen; i < length - 4; i++) {
            if ((START_CODE[0] == streamData[i]) && (START_CODE[1] == streamData[i + 1]) && (START_CODE[2] == streamData[i + 2]) && (5 == (streamData[i + 3] & 0x1F))) {
                if (0 == streamData[i - 1]) {
                    idrPrefixLen = 4;
                    idrStartIndex = i - 1;
                } else {
                    idrPrefixLen = 3;
                    idrStartIndex = i;
                }
                break;
            }
        }
        if (idrStartIndex == -1) {
            Logger.error("[H264Parse]", "getCsd: idrStartIndex == -1");
            return null;
        }

        ArrayList csdList = new ArrayList();

        // Get sps
        byte[] sps = null;
        // For 00 00 00 01 67 the match is at index 1 with a zero at index 0, so the copy starts at
        // 0 as it is. For 00 00 01 67 at index 0, the array is one byte longer and the copy starts
        // at offset 1. The new array's zero first byte then makes the piece 00 00 00 01 67.
        if (spsPrefixLen == 4) {
            sps = new byte[nalH264PpsStartIndex - nalH264SpsStartIndex];
            System.arraycopy(streamData, nalH264SpsStartIndex, sps, 0, sps.length);
        } else {
            sps = new byte[nalH264PpsStartIndex - nalH264SpsStartIndex + 1];
            System.arraycopy(streamData, nalH264SpsStartIndex, sps, 1, sps.length - 1);
        }
        csdList.add(sps);

        // Get pps
        byte[] pps = null;
        // Everything from the PPS start code up to the IDR start code lands here, including any
        // other NAL units that lie between them.
        if (ppsPrefixLen == 4) {
            pps = new byte[idrStartIndex - nalH264PpsStartIndex];
            System.arraycopy(streamData, nalH264PpsStartIndex, pps, 0, pps.length);
        } else {
            pps = new byte[idrStartIndex - nalH264PpsStartIndex + 1];
            System.arraycopy(streamData, nalH264PpsStartIndex, pps, 1, pps.length - 1);
        }
        csdList.add(pps);

        byte[] idr = null;
        if (idrPrefixLen == 4) {
            // The IDR piece runs to length; bytes past it are not part of the frame.
            idr = new byte[length - idrStartIndex];
            System.arraycopy(streamData, idrStartIndex, idr, 0, idr.length);
        } else {
            idr = new byte[length - idrStartIndex + 1];
            System.arraycopy(streamData, idrStartIndex, idr, 1, idr.length - 1);
        }
        csdList.add(idr);

        // Writes each byte as two lowercase hex digits and a space, so 0x0a becomes "0a ".
        StringBuilder sb1 = new StringBuilder();
        for (byte b : sps) {
            if ((b & 0xff) < 0x10) {
                sb1.append("0");
            }
            sb1.append(Integer.toHexString(b & 0xff));
            sb1.append(" ");
        }

        Logger.debug("[H264Parse]", "getCsd: sps size = " + sps.length + " value = " + sb1);

        StringBuilder sb2 = new StringBuilder();
        for (byte b : pps) {
            if ((b & 0xff) < 0x10) {
                sb2.append("0");
            }
            sb2.append(Integer.toHexString(b & 0xff));
            sb2.append(" ");
        }
        Logger.debug("[H264Parse]", "getCsd: pps size = " + pps.length + " value = " + sb2);

        return csdList;
    }

    @Override
    public byte[] nalLengthCheck(byte[] frame, int length) {

        // The fields start at -1, so the first frame is always parsed. Once one parse finds
        // four-byte prefixes for all three units, later frames pass through without any scan.
        if (spsPrefixLen != 4 || ppsPrefixLen != 4 || idrPrefixLen != 4) {
            ArrayList<byte[]> list = getCsd(frame, length);
            // A frame without SPS, PPS and IDR, such as a P frame, is passed on as it is.
            if (list == null) {
                return frame;
            }
            byte[] sps = list.get(0);
            byte[] pps = list.get(1);
            byte[] idr = list.get(2);
            // The result is SPS, then PPS, then IDR, each starting with 00 00 00 01, so it can be
            // up to three bytes longer than the input.
            byte[] bytes = new byte[sps.length + pps.length + idr.length];
            System.arraycopy(sps, 0, bytes, 0, sps.length);
            System.arraycopy(pps, 0, bytes, sps.length, pps.length);
            System.arraycopy(idr, 0, bytes, sps.length + pps.length, idr.length);
            return bytes;
        }
        return frame;
    }
}
