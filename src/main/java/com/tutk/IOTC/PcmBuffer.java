/*
 * Extends a streaming AudioTrack with a concurrent queue of PCM chunks. Producers enqueue decoded
 * nodes, and the playback side dequeues them to write, getting null when the queue is empty.
 * getCacheTime reports how much audio is still waiting.
 */
package com.tutk.IOTC;

import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The channel's audio track with the queue of decoded PCM waiting to be played.
 */
public class PcmBuffer extends AudioTrack {

    public static class St_PCMDataNode {
        final byte[] data;
        final int length;

        public St_PCMDataNode(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    private final ConcurrentLinkedQueue<St_PCMDataNode> queue = new ConcurrentLinkedQueue<>();
    private final int bytesPerSecond;

    /**
     * bytesPerSecond only turns queued bytes into milliseconds, and a zero value makes
     * getCacheTime throw ArithmeticException.
     */
    public PcmBuffer(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int bytesPerSecond) {
        super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        this.bytesPerSecond = bytesPerSecond;
    }

    public void enqueue(St_PCMDataNode node) {
        queue.add(node);
    }

    St_PCMDataNode dequeue() {
        return queue.poll();
    }

    public void clearQueue() {
        queue.clear();
    }

    /** Milliseconds of PCM waiting in the queue. */
    public int getCacheTime() {
        // Sums length rather than data.length, so each node counts only its valid bytes, and the
        // long keeps bytes * 1000 from overflowing. For example, 16000 queued bytes at 32000 bytes
        // per second give 500 ms.
        long bytes = 0;
        for (St_PCMDataNode node : queue) {
            bytes += node.length;
        }
        return (int) (bytes * 1000 / bytesPerSecond);
    }
}
