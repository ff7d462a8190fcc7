/*
 * Parses the 16-byte little-endian frame header once, keeping codec id, flags, online number and
 * timestamp beside a reference to the payload bytes. The static helpers read the same fields from
 * a raw header without building a frame. The layout is the one AVIOCTRLDEFs.SFrameInfo writes, so
 * headers built there read back here.
 */
package com.tutk.IOTC;

/**
 * One received audio or video frame. The header fields are read in the constructor, because the
 * receivers reuse their header buffer for the next frame.
 */
public class AVFrame {

    public byte[] frmData;
    private final long frmNo;
    private final int frmSize;
    private final short codecId;
    private final byte flags;
    private final byte onlineNum;
    private final int timeStamp;

    public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] frmData, int frmSize) {
        this.frmNo = frmNo;
        this.frmData = frmData;
        this.frmSize = frmSize;
        this.codecId = parseCodecId(frameInfo);
        this.flags = frameInfo[2];
        this.onlineNum = parseOnlineNum(frameInfo);
        // Reads four bytes at offset 12, so frameInfo must hold at least 16 bytes or the read
        // fails.
        this.timeStamp = Packet.byteArrayToInt_Little(frameInfo, 12);
    }

    public static short parseCodecId(byte[] frameInfo) {
        // Low byte first; masking with 0xFF stops sign extension, so bytes 0x8C, 0x00 give 140
        // rather than a negative value.
        return (short) ((frameInfo[0] & 0xFF) | (frameInfo[1] & 0xFF) << 8);
    }

    public static byte parseOnlineNum(byte[] frameInfo) {
        return frameInfo[4];
    }

    /** Bit 0 of the flags marks a video key frame. */
    public static boolean parseIfIFrame(byte[] frameInfo) {
        return (frameInfo[2] & 1) == 1;
    }

    /** The audio codecs the decoder handles: G.711 mu-law (138) and raw PCM (140). */
    public static boolean MediaCodecSupportCheck(int codecId) {
        return codecId == 138 || codecId == 140;
    }

    /** Audio flags keep the sample-rate index from bit 2 up. */
    public static int getSamplerate(byte flags) {
        // Builds a fresh config per call. Example: flags 0x0B gives index 11 >> 2 = 2. The 0xFF
        // mask keeps negative bytes from carrying sign bits, so flags -128 gives index 32, not
        // -32.
        return new AudioConfigHolder().audioCodecConfig.sampleRateFor((flags & 0xFF) >> 2);
    }

    public long getFrmNo() {
        return frmNo;
    }

    public int getFrmSize() {
        return frmSize;
    }

    public short getCodecId() {
        return codecId;
    }

    public byte getFlags() {
        return flags;
    }

    public byte getOnlineNum() {
        return onlineNum;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    /**
     * The same bit 0 test as parseIfIFrame, applied to the flags stored at construction.
     */
    public boolean isIFrame() {
        return (flags & 1) == 1;
    }
}
