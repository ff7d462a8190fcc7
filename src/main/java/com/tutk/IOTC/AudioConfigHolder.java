/*
 * Holds two per-holder audio settings objects: one turns a codec id into a per-frame byte count
 * and sample count, the other into a maximum frame size. Both are inner classes, and this holder's
 * fields create them, so each holder owns one of each. initCodec and configure switch only on the
 * codec id; the sample rate, format and channel arguments are logged or ignored. Sizes given to
 * setCustomSizes take effect only on a later initCodec with codec 140, and an unknown id leaves
 * earlier sizes in place.
 */
package com.tutk.IOTC;

import logging.Logger;

public class AudioConfigHolder
{
    public AudioCodecConfig audioCodecConfig = new AudioCodecConfig();
    public FrameSizeConfig frameSizeConfig = new FrameSizeConfig();

    public class AudioCodecConfig
    {
        private int codec;
        private int samplesPerFrame;
        private int frameBytes;
        /**
         * Defaults used by codec 140 until setCustomSizes replaces them.
         */
        private int customFrameBytes = 640;
        private int customSamplesPerFrame = 640;

        /**
         * Returns ids 0 through 8 unchanged and maps any other value to 0; for example, 9 and -1
         * both return 0.
         */
        public int sanitizeCodec(int codec)
        {
            switch(codec)
            {
                case 3:
                case 6:
                case 7:
                case 8:
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                    break;
                default:
                    codec = 0;
            }

            return codec;
        }

        /**
         * Formats 1 through 8 map to fixed rates, for example 3 gives 16000; any other value,
         * including 0, gives 8000.
         */
        public int sampleRateFor(int fmt)
        {
            switch(fmt)
            {
                case 1:
                    return 11000;
                case 2:
                    return 12000;
                case 3:
                    return 16000;
                case 4:
                    return 22000;
                case 5:
                    return 24000;
                case 6:
                    return 32000;
                case 7:
                    return 44000;
                case 8:
                    return 48000;
                default:
                    return 8000;
            }
        }

        public void setCustomSizes(int frameBytes, int samplesPerFrame)
        {
            this.customFrameBytes = frameBytes;
            this.customSamplesPerFrame = samplesPerFrame;
        }

        public int getFrameBytes() {
            return this.frameBytes;
        }

        public int getSamplesPerFrame() {
            return this.samplesPerFrame;
        }

        /**
         * Stores the codec before checking it, so a false result still leaves this.codec set,
         * while frameBytes and samplesPerFrame keep their previous values. For example, codec 139
         * yields 160 bytes and 640 samples and returns true.
         */
        public boolean initCodec(int codec, int sample_rate, int sample_fmt, int channel_fmt)
        {
            this.codec = codec;

            boolean result = true;
            Logger.debug("ThreadSendAudio", "[init]-codec = " + codec + ", sample_rate = " + sample_rate + ", sample_fmt = " + sample_fmt + ", channel_fmt = " + channel_fmt);
            switch(this.codec)
            {
                case 134:
                case 135:
                case 136:
                    this.frameBytes = 65535;
                    this.samplesPerFrame = 2048;
                    break;
                case 137:
                case 138:
                case 143:
                    this.frameBytes = 2048;
                    this.samplesPerFrame = 320;
                    break;
                case 141:
                    this.frameBytes = 38;
                    this.samplesPerFrame = 320;
                    break;
                case 139:
                    this.frameBytes = 160;
                    this.samplesPerFrame = 640;
                    break;
                case 140:
                    this.frameBytes = this.customFrameBytes;
                    this.samplesPerFrame = this.customSamplesPerFrame;
                    break;
                default:
                    result = false;
            }

            return result;
        }
    }

    public class FrameSizeConfig {
        private int maxSize;

        public FrameSizeConfig(){};

        public int getMaxSize()
        {
            return this.maxSize;
        }

        /**
         * An id that matches no case leaves maxSize at its previous value, which starts at 0; for
         * example, 141 sets 320.
         */
        public void configure(int codec, int sample_rate, int sample_fmt, int channel_fmt)
        {
            switch(codec)
            {
                case 134:
                case 135:
                case 136:
                case 140:
                case 142:
                    this.maxSize = 65535;
                    break;
                case 137:
                case 138:
                case 143:
                    this.maxSize = 2048;
                    break;
                case 141:
                    this.maxSize = 320;
                    break;
                case 139:
                    this.maxSize = 640;
            }
        }
    }
}
