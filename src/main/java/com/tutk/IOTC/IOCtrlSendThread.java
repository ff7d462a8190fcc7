/*
 * Runs a loop that waits until the channel has a valid AV index, then takes queued commands with a
 * 100 ms timeout and sends each one through avSendIOCtrl, logging the result. stopThread clears a
 * volatile flag that the loop checks on every pass, so the thread ends within about 100 ms. An
 * interrupt during the sleep or the poll ends it at once.
 */
package com.tutk.IOTC;

import logging.Logger;

/**
 * Sends a channel's queued IO control commands once its AV client has started.
 */
public class IOCtrlSendThread extends Thread {

    private final AVChannel avChannel;
    private volatile boolean running = false;

    public IOCtrlSendThread(AVChannel avChannel) {
        this.avChannel = avChannel;
    }

    public void stopThread() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        try {
            while (running) {
                // A negative index means the client has not started yet; commands stay in the
                // queue until it has.
                if (avChannel.getAVIndex() < 0) {
                    Thread.sleep(100);
                    continue;
                }
                IOCtrlQueue.Entry entry = avChannel.getIOCtrlQueue().poll(100);
                if (entry == null) {
                    continue;
                }
                // A command queued before the client started carries no index of its own.
                int avIndex = entry.avIndex >= 0 ? entry.avIndex : avChannel.getAVIndex();
                // The return value is only logged; the entry has already left the queue, so a
                // failed send is not tried again.
                int ret = AVAPIs.avSendIOCtrl(avIndex, entry.ioType, entry.data, entry.data.length);
                Logger.debug("IOTCamera_ThreadSendIOCtrl", "avSendIOCtrl(" + avIndex + ", " + entry.ioType + ") = " + ret);
            }
        } catch (InterruptedException e) {
            Logger.info("IOTCamera_ThreadSendIOCtrl", "interrupted");
        }
    }
}
