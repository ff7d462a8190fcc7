/*
 * Holds IO control commands in a thread-safe first-in first-out queue. Producers call enqueue from
 * any thread, and the send thread calls poll with a timeout to take the commands in arrival order.
 * removeAll drops everything still waiting.
 */
package com.tutk.IOTC;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * IO control commands waiting to be sent on one channel; IOCtrlSendThread drains it.
 */
public class IOCtrlQueue {

    static class Entry {
        final int avIndex;
        final int ioType;
        final byte[] data;

        Entry(int avIndex, int ioType, byte[] data) {
            this.avIndex = avIndex;
            this.ioType = ioType;
            this.data = data;
        }
    }

    /**
     * The queue is created without a capacity bound, so enqueue does not block.
     */
    private final LinkedBlockingQueue<Entry> entries = new LinkedBlockingQueue<>();

    public void enqueue(int avIndex, int ioType, byte[] data) {
        entries.add(new Entry(avIndex, ioType, data));
    }

    /**
     * Waits up to timeoutMs and returns null if nothing arrived, so the caller can recheck its
     * stop flag between waits.
     */
    Entry poll(long timeoutMs) throws InterruptedException {
        return entries.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public int size() {
        return entries.size();
    }

    public void removeAll() {
        entries.clear();
    }
}
