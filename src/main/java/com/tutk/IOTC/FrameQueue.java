/*
 * FIFO of AVFrame objects whose methods each lock this queue.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class FrameQueue
{
  public volatile LinkedList<AVFrame> frames = new LinkedList<>();

  public synchronized int size()
  {
    return this.frames.size();
  }

  public synchronized void clear()
  {
    this.frames.clear();
  }

  /**
   * Removes and returns the oldest frame, or null when the queue is empty.
   */
  public synchronized AVFrame dequeue()
  {
    return this.frames.pollFirst();
  }

  public synchronized void enqueue(AVFrame frame)
  {
    this.frames.addLast(frame);
  }
}
