// Stand-in for the camera SDK's native AV API: plays a camera in-process. Every IOCtrl of type t is
// answered with type t+1 and the same payload; 511/767 start/stop MJPEG video (160x120, ~15 fps) and
// 768/769 start/stop G.711 mu-law audio (a 440 Hz tone) on the AV index they were sent on. Talk
// audio sent to the device is counted per AV index.
package com.tutk.IOTC;

import com.tutk.ffmpeg.FFmpeg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class AVAPIs {
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_TIMEOUT = -20011;
    /** Service type the device reports to a starting client. */
    public static final int SERVER_TYPE = 0;
    public static final int CODEC_MJPEG = 79;
    public static final int CODEC_G711U = 138;
    static final int VIDEO_PERIOD_MS = 1000 / 15;
    static final int AUDIO_PERIOD_MS = 40;

    public interface avPasswordAuthFn { int password_auth(String account, String[] password); }
    public interface avTokenAuthFn { int token_auth(String identity, String[] token); }
    public interface avTokenRequestFn { int token_request(int avIndex, String identity, String identityDescription, String[] token); }
    public interface avTokenDeleteFn { int token_delete(int avIndex, String identity); }
    public interface avJsonCtrlRequestFn { int json_request(int avIndex, String func, String jsonArgs, String[] response); }
    public interface avChangePasswordRequestFn { int change_password_request(int avIndex, String account, String oldPassword, String newPassword, String newIotcAuthKey); }
    public interface avIdentityArrayRequestFn { void identity_array_request(int avIndex, ArrayList<St_AvIdentity> identities, int[] result); }
    public interface avAbilityRequestFn { void ability_request(int avIndex, String[] ability); }

    private static final class Av {
        final int sid, channel;
        final boolean client;
        final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
        volatile boolean video, audio;
        long nextVideo, nextAudio, samples;
        int videoNo, audioNo;

        Av(int sid, int channel, boolean client) {
            this.sid = sid;
            this.channel = channel;
            this.client = client;
        }
    }

    /** Put in a reply queue when its index stops, so a blocked avRecvIOCtrl returns. */
    private static final Object[] STOPPED = new Object[0];
    private static final AtomicInteger nextIndex = new AtomicInteger();
    private static final Map<Integer, Av> indexes = new ConcurrentHashMap<>();
    /** Talk audio the device received: AV index -> {frames, bytes}. */
    private static final Map<Integer, int[]> heard = new ConcurrentHashMap<>();

    public static int receivedAudioFrames() {
        return heard.values().stream().mapToInt(c -> c[0]).sum();
    }

    public static int receivedAudioBytes() {
        return heard.values().stream().mapToInt(c -> c[1]).sum();
    }

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        for (int i : indexes.keySet()) stop(i);
        return 0;
    }

    private static Av get(int avIndex) {
        Av av = indexes.get(avIndex);
        return av != null && IOTCAPIs.isOpen(av.sid) ? av : null;
    }

    private static int open(int sid, int channel, boolean client) {
        if (!IOTCAPIs.isOpen(sid)) return AV_ER_INVALID_ARG;
        int i = nextIndex.getAndIncrement();
        indexes.put(i, new Av(sid, channel, client));
        return i;
    }

    private static int stop(int avIndex) {
        Av av = indexes.remove(avIndex);
        if (av == null) return AV_ER_INVALID_ARG;
        av.replies.offer(STOPPED);
        return 0;
    }

    /**
     * Account and password are not checked here, so any open session starts at once, while the
     * real SDK fails the start when the device refuses the login.
     */
    public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int channel, int[] resend) {
        servType[0] = SERVER_TYPE;
        resend[0] = 1;
        return open(sid, channel, true);
    }

    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        out.security_mode = in.security_mode;
        out.server_type = SERVER_TYPE;
        return open(in.iotc_session_id, in.iotc_channel_id, true);
    }

    /**
     * The size is ignored in this stub, while the real call sets the client's receive buffer
     * limit.
     */
    public static int avClientSetRecvBufMaxSize(int avIndex, int kb) {
        return get(avIndex) == null ? AV_ER_INVALID_ARG : 0;
    }

    public static int avClientStop(int avIndex) {
        return stop(avIndex);
    }

    /** Starting never waits here, so there is no start to abort. */
    public static int avClientExit(int sid, int channel) {
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int size) {
        Av av = get(avIndex);
        if (av == null) return AV_ER_INVALID_ARG;
        switch (ioType) {
            case 511: synchronized (av) { av.nextVideo = System.currentTimeMillis(); av.video = true; } break;
            case 767: av.video = false; break;
            case 768: synchronized (av) { av.nextAudio = System.currentTimeMillis(); av.audio = true; } break;
            case 769: av.audio = false; break;
        }
        av.replies.offer(new Object[]{ioType + 1, Arrays.copyOf(data, size)});
        return 0;
    }

    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufSize, int timeoutMs) {
        Av av = get(avIndex);
        if (av == null) return AV_ER_INVALID_ARG;
        Object[] reply;
        try {
            reply = av.replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return AV_ER_TIMEOUT;
        }
        if (reply == null) return AV_ER_TIMEOUT;
        if (reply == STOPPED) {
            av.replies.offer(STOPPED);
            return AV_ER_INVALID_ARG;
        }
        byte[] payload = (byte[]) reply[1];
        int n = Math.min(payload.length, bufSize);
        System.arraycopy(payload, 0, buf, 0, n);
        ioType[0] = (Integer) reply[0];
        return n;
    }

    /** When the frame after one due at next is due; a reader far behind skips the missed ones. */
    private static long later(long next, long now, int periodMs) {
        return Math.max(next, now - periodMs * 4) + periodMs;
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] frameIndex) {
        Av av = get(avIndex);
        if (av == null) return AV_ER_INVALID_ARG;
        byte[] jpeg;
        synchronized (av) {
            long now = System.currentTimeMillis();
            if (!av.video || now < av.nextVideo) return AV_ER_DATA_NOREADY;
            av.nextVideo = later(av.nextVideo, now, VIDEO_PERIOD_MS);
            frameIndex[0] = av.videoNo++;
            jpeg = picture(frameIndex[0]);
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        header(frameInfo, CODEC_MJPEG, 1, av);
        outBufSize[0] = outFrameSize[0] = jpeg.length;
        outFrameInfoSize[0] = 16;
        return jpeg.length;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frameIndex) {
        Av av = get(avIndex);
        if (av == null) return AV_ER_INVALID_ARG;
        int n = 8000 * AUDIO_PERIOD_MS / 1000;
        synchronized (av) {
            long now = System.currentTimeMillis();
            if (!av.audio || now < av.nextAudio) return AV_ER_DATA_NOREADY;
            av.nextAudio = later(av.nextAudio, now, AUDIO_PERIOD_MS);
            frameIndex[0] = av.audioNo++;
            for (int i = 0; i < n; i++, av.samples++) {
                buf[i] = FFmpeg.linearToUlaw((short) (8000 * Math.sin(2 * Math.PI * 440 * av.samples / 8000)));
            }
        }
        // flags: bit 1 = 16-bit samples once decoded, mono, rate index 0 (8000 Hz)
        header(frameInfo, CODEC_G711U, 2, av);
        return n;
    }

    private static void header(byte[] info, int codec, int flags, Av av) {
        int online = (int) indexes.values().stream().filter(a -> a.client && a.sid == av.sid).count();
        Arrays.fill(info, 0, 16, (byte) 0);
        ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) codec)
                .put(2, (byte) flags).put(3, (byte) av.channel).put(4, (byte) online)
                .putInt(12, (int) System.currentTimeMillis());
    }

    /** A 160x120 picture with a bar that moves and the frame number, as JPEG. */
    private static byte[] picture(int n) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.ORANGE);
        g.fillRect(n * 4 % 160, 40, 16, 80);
        g.setColor(Color.WHITE);
        g.drawString("#" + n, 8, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Account, password and servType are ignored here, so every client gets in, while the real
     * server holds clients to this account and password.
     */
    public static int avServStart2(int sid, String account, String password, int timeoutSec, int servType, int channel) {
        return open(sid, channel, false);
    }

    public static int avServStart3(int sid, String account, String password, int timeoutSec, int servType, int channel, int[] resend) {
        resend[0] = 1;
        return open(sid, channel, false);
    }

    /**
     * Only the session and channel ids of in are read, so no auth callback is ever called and out
     * is left as it is, while the real SDK calls password_auth or token_auth to check each client.
     */
    public static int avServStartEx(St_AVServStartInConfig in, St_AVServStartOutConfig out) {
        return open(in.iotc_session_id, in.iotc_channel_id, false);
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        if (get(avIndex) == null) return AV_ER_INVALID_ARG;
        int[] c = heard.computeIfAbsent(avIndex, k -> new int[2]);
        synchronized (c) {
            c[0]++;
            c[1] += size;
        }
        return 0;
    }

    /**
     * Nothing is cleared in this stub, as frames are made only when read, while the real call
     * drops the frames waiting in the buffer.
     */
    public static int avServResetBuffer(int avIndex, int target, int timeoutMs) {
        return get(avIndex) == null ? AV_ER_INVALID_ARG : 0;
    }

    public static int avServStop(int avIndex) {
        return stop(avIndex);
    }

    /** Starting never waits here, so there is no start to abort. */
    public static int avServExit(int sid, int channel) {
        return 0;
    }
}
