/*
 * Declares two snapshot calls; the second adds a flag for also saving to the gallery.
 */
package com.tutk.IOTC;

/**
 * Saves the picture on the monitor as a JPEG file.
 */
public interface IHardSnapshot {

    boolean hardSnapshot(String absolutePath, long maxFileSize, int width, int height);

    boolean hardSnapshot(String absolutePath, long maxFileSize, int width, int height, boolean saveToGallery);
}
