/*
 * Builds the fixed-size byte payloads for IO control commands and frame headers. Each method
 * allocates a new array, which Java fills with zeros, so reserved and padding bytes are always
 * zero. Multi-byte values go low byte first, the order AVFrame reads them back in.
 */
package com.tutk.IOTC;

/**
 * Payloads of the IO control messages the SDK sends. All ints are little-endian.
 */
public class AVIOCTRLDEFs {

    /** Start or stop a stream (511/767, 768/769, 848/849): the channel, then 4 reserved bytes. */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            // Bytes 4 to 7 stay zero from the allocation.
            byte[] result = new byte[8];
            Packet.intToByteArray_Little(channel, result, 0);
            return result;
        }
    }

    /** Reply 913 to a flow-info request: the channel and the report interval in seconds. */
    public static class SMsgAVIoctrlGetFlowInfoResp {
        public static byte[] parseContent(int channel, int collectInterval) {
            byte[] result = new byte[8];
            Packet.intToByteArray_Little(channel, result, 0);
            Packet.intToByteArray_Little(collectInterval, result, 4);
            return result;
        }
    }

    /** PTZ command 4097: control, speed, point, limit, aux and channel, a byte each, padded to 8. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // Every field is already a byte, so nothing is narrowed here; the last two bytes are
            // zero padding.
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /**
     * The 16-byte frame header: codec id (short), flags, camera index, online number, 7 reserved
     * bytes, then the timestamp (int) at offset 12.
     */
    public static class SFrameInfo {
        public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
            byte[] result = new byte[16];
            // Low byte, then high: codec 140 gives 0x8C then 0x00, which AVFrame.parseCodecId
            // reads back as 140.
            result[0] = (byte) codecId;
            result[1] = (byte) (codecId >> 8);
            result[2] = flags;
            result[3] = camIndex;
            // Bytes 5 to 11 stay zero; AVFrame reads every field back except camIndex.
            result[4] = onlineNum;
            Packet.intToByteArray_Little(timestamp, result, 12);
            return result;
        }
    }
}
