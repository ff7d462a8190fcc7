// Stand-in for the camera SDK's native RDT (file channel) API: plays a camera in-process. The device
// holds the file named by the system property tutk.device.file (none: an empty file) and sends it
// on each RDT channel created on an open session. A channel whose first read asks for exactly 8
// bytes gets the header "IOTC" + little-endian file size before the file; any other first read
// gets the file from its first byte. Written bytes are taken (their count is returned).
package com.tutk.IOTC;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RDTAPIs {
    public static final String DEVICE_FILE_PROPERTY = "tutk.device.file";
    /** The channel is gone, or the device has sent the whole file. */
    public static final int RDT_ER_REMOTE_EXIT = -10006;

    private static final class Rdt {
        final int sid;
        final byte[] file;
        int sent;
        boolean begun;

        Rdt(int sid, byte[] file) {
            this.sid = sid;
            this.file = file;
        }
    }

    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Rdt> channels = new ConcurrentHashMap<>();

    public static int RDT_Initialize() {
        return 0;
    }

    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        if (!IOTCAPIs.isOpen(sid)) return IOTCAPIs.IOTC_ER_INVALID_SID;
        String path = System.getProperty(DEVICE_FILE_PROPERTY);
        byte[] file;
        try {
            file = path == null ? new byte[0] : Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int id = nextId.getAndIncrement();
        channels.put(id, new Rdt(sid, file));
        return id;
    }

    private static Rdt get(int rdtId) {
        Rdt r = channels.get(rdtId);
        return r != null && IOTCAPIs.isOpen(r.sid) ? r : null;
    }

    public static int RDT_Read(int rdtId, byte[] buf, int len, int timeoutMs) {
        Rdt r = get(rdtId);
        if (r == null) return RDT_ER_REMOTE_EXIT;
        synchronized (r) {
            if (!r.begun && len == 8) {
                r.begun = true;
                ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                        .put("IOTC".getBytes(StandardCharsets.US_ASCII)).putInt(r.file.length);
                return 8;
            }
            r.begun = true;
            if (r.sent == r.file.length) return RDT_ER_REMOTE_EXIT;
            int n = Math.min(len, r.file.length - r.sent);
            System.arraycopy(r.file, r.sent, buf, 0, n);
            r.sent += n;
            return n;
        }
    }

    public static int RDT_Write(int rdtId, byte[] data, int len) {
        return get(rdtId) == null ? RDT_ER_REMOTE_EXIT : len;
    }

    public static int RDT_Destroy(int rdtId) {
        return channels.remove(rdtId) == null ? RDT_ER_REMOTE_EXIT : 0;
    }

    /** Creating never waits here, so there is no create to abort. */
    public static int RDT_Create_Exit(int sid, int channel) {
        return IOTCAPIs.isOpen(sid) ? 0 : IOTCAPIs.IOTC_ER_INVALID_SID;
    }
}
