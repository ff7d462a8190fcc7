/*
 * Opens, uses and closes one RDT channel on a camera's session, running each blocking native call
 * on a worker thread and reporting every outcome to the listeners in camera.getRdtListeners().
 * Creating or connecting stores the channel id in rdtChannelId, and every later operation reads
 * that field. writeData sends one buffer. downloadData reads a file of known size into memory and
 * saves it. startFaceRead reads a size header, then a packed stream of face records, and saves
 * each picture. exitRDT stops the reader, then destroys an open channel or cancels a pending
 * create, and finally shuts down the pool.
 */
package com.tutk.IOTC;

import android.util.Log;

import face.FaceRecord;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.Logger;

public class RdtController {

    private final String logTag = "RDTCtrl";

    /**
     * The first four header bytes read by ReadThread must equal this ASCII text, or the read is
     * reported as an error.
     */
    private final String magic = "IOTC";
    /**
     * Timeout in milliseconds, passed to RDT_Create and to every RDT_Read call.
     */
    private int timeoutMs = 20000;
    /**
     * -1 means no open channel, and every operation checks for >= 0 before using it. It is
     * volatile because the create and destroy threads write it while other threads read it.
     */
    private volatile int rdtChannelId = -1;
    /**
     * Face-read working state is kept in fields: the last read result, the current chunk, the
     * bytes still expected, and tempBuffer, which holds the whole payload sized from the header.
     */
    private int readResult;
    private byte[] readBuffer;
    private int remainingSize;
    private byte[] tempBuffer;
    /**
     * Payload size taken from the face-read header; it bounds both the read loop and the record
     * parsing.
     */
    private int fileSize = 0;
    /**
     * Set when a face read starts; cleared by stopRead and when listeners receive the final
     * result.
     */
    private boolean readActive = false;
    /**
     * Largest request per RDT_Read call. For example, a 250000-byte payload is requested as
     * 102400, 102400 and then 45200 bytes.
     */
    private int chunkSize = 102400;
    /**
     * Root folder for face pictures; each picture is written to saveDir/familiarID/faceID.png.
     */
    private String saveDir;
    /**
     * Each worker field is non-null while that worker runs. The worker sets it back to null when
     * it finishes, and the start methods ignore calls while it is set, so at most one worker of
     * each kind runs at a time.
     */
    private CreateExitThread createExitThread;
    private DestroyThread destroyThread;
    private CreateThread createThread;
    private ReadThread readThread;
    private WriteThread writeThread;

    /**
     * Shared pool, created lazily by whichever of connectRDT or downloadData runs first, so that
     * call's factory names all of its threads. The queue is unbounded, so tasks beyond the two
     * threads wait instead of being rejected. exitRDT shuts it down and sets it to null, so the
     * next call builds a new pool.
     */
    private ExecutorService executor = null;
    /**
     * Download state shared with downloadTask: the current chunk, the whole-file buffer sized by
     * downloadData, the expected size, the target path, the last read result and the bytes still
     * missing.
     */
    private byte[] chunkBuffer;
    private byte[] downloadBuffer;
    private boolean downloadActive = false;
    private int totalSize;
    private String filePath;
    private int downloadResult;
    private int pendingSize;

    /**
     * RDT channel number that connectTask passes to RDT_Create; connectRDT sets it just before
     * submitting the task.
     */
    private int channel = 0;

    /**
     * Core and maximum pool sizes are equal, so the pool never grows past two threads; idle
     * threads are kept for 60 seconds.
     */
    private final int corePoolSize = 2;
    private final int maxPoolSize = 2;
    private final int keepAliveSeconds = 60;

    /**
     * Supplies the session id and the listener list that every worker notifies.
     */
    private Camera camera = null;
    /**
     * Reads totalSize bytes into downloadBuffer in chunks of up to chunkSize and reports a
     * percentage after each chunk. It then either writes the received bytes to filePath and
     * reports success with a null list, or reports an error when fewer bytes than expected
     * arrived.
     */
    private Runnable downloadTask = new Runnable() {

        @Override
        public void run() {
            int result;
            byte[] data;
            downloadActive = true;
            int writeOffset = 0;
            int total = 0;
            int chunk = 0;
            int percent;
            // Nothing is read or reported for a non-positive size; downloadData already rejects
            // such sizes before this task is queued.
            if (totalSize <= 0) {
                return;
            }
            pendingSize = totalSize;
            try {
                // The loop runs while downloadActive is set or bytes are still missing. A result
                // of 0, or any negative value other than -10006, simply leads to another read.
                while (downloadActive || total < totalSize) {
                    pendingSize = totalSize - total;
                    // Requesting only the remainder keeps the last copy inside downloadBuffer.
                    // With totalSize 150000, the first request is 102400 bytes and the second is
                    // 47600.
                    if (pendingSize >= chunkSize) {
                        data = new byte[chunkSize];
                    } else {
                        data = new byte[pendingSize];
                    }
                    chunkBuffer = data;
                    // The result is kept both locally and in downloadResult, and the -10006 check
                    // below reads the field.
                    result = downloadResult = RDTAPIs.RDT_Read(rdtChannelId, data, data.length, timeoutMs);
                    Logger.debug(logTag, "DownloadRun mDownloadResult：" + result);
                    if (result > 0) {
                        // writeOffset and total advance by the same amount, so writeOffset always
                        // marks how many bytes the file save will write.
                        System.arraycopy(chunkBuffer, 0, downloadBuffer, writeOffset, result);
                        writeOffset += result;
                        chunk = result;
                        try {
                            // Each successful chunk is followed by a 100 ms pause before progress
                            // is reported.
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        total += chunk;
                        // The percentage is computed in double so that total * 100 cannot overflow
                        // int, then truncated. For example, 102400 of 150000 gives 68.27, which
                        // becomes 68.
                        percent = Double.valueOf(total * 1.0 / totalSize * 100).intValue();
                        Logger.debug(logTag, "DownloadRun progress：" + percent);
                        // Listeners are walked while holding the list's own lock. The repeated
                        // bound check inside the loop matches the loop condition, so the break
                        // only runs if the list shrinks while it is being walked.
                        synchronized (camera.getRdtListeners()) {
                            for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                                if (i >= camera.getRdtListeners().size()) {
                                    break;
                                }
                                InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                                if (listener != null) {
                                    listener.onDownloadProgress(percent);
                                }
                            }
                        }
                    } else if (downloadResult == -10006) {
                        // Only a result of -10006 ends the loop early; the code after the loop
                        // then finds total short and reports an error.
                        Logger.error(logTag, "DownloadRun 下载出错，退出RDT");
                        break;
                    }
                }
            } catch (Exception ex) {
                // On an exception the same rule applies as on normal exit: if bytes are missing,
                // onDownloadError is sent; otherwise the buffer is saved and onDownloadSuccess is
                // sent.
                Logger.error(logTag, "DownloadRun Exception msg = " + ex.getMessage() + ", str = " + ex.toString());
                if (total < totalSize) {
                    synchronized (camera.getRdtListeners()) {
                        for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                            if (i >= camera.getRdtListeners().size()) {
                                return;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                            Logger.debug(logTag, "DownloadRun Error listener：" + listener);
                            if (listener != null) {
                                downloadActive = false;
                                listener.onDownloadError();
                            }
                        }
                        // This return runs even when the list is empty, so a short download never
                        // reaches the file save below.
                        return;
                    }
                }
                // Only the writeOffset bytes that actually arrived are written, and an existing
                // file at filePath is replaced.
                try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(filePath))) {
                    stream.write(downloadBuffer, 0, writeOffset);
                    stream.flush();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                synchronized (camera.getRdtListeners()) {
                    for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            return;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                        if (listener != null) {
                            downloadActive = false;
                            listener.onDownloadSuccess(null);
                        }
                    }
                }
                return;
            } catch (Throwable th) {
                if (total < totalSize) {
                    synchronized (camera.getRdtListeners()) {
                        for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                            if (i >= camera.getRdtListeners().size()) {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                            Logger.debug(logTag, "DownloadRun Error listener：" + listener);
                            if (listener != null) {
                                downloadActive = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                } else {
                    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(filePath))) {
                        stream.write(downloadBuffer, 0, writeOffset);
                        stream.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    synchronized (camera.getRdtListeners()) {
                        for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                            if (i >= camera.getRdtListeners().size()) {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                            Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                downloadActive = false;
                                listener.onDownloadSuccess(null);
                            }
                        }
                    }
                }
                throw th;
            }
            // Normal exit, reached when total covers totalSize or after a -10006 break; a short
            // total is reported as an error.
            if (total < totalSize) {
                synchronized (camera.getRdtListeners()) {
                    for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            return;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "DownloadRun Error listener：" + listener);
                        if (listener != null) {
                            downloadActive = false;
                            listener.onDownloadError();
                        }
                    }
                    return;
                }
            }
            // A failure to open or write the file is only printed; the success callback below
            // still runs.
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(filePath))) {
                stream.write(downloadBuffer, 0, writeOffset);
                stream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            synchronized (camera.getRdtListeners()) {
                for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                    if (i >= camera.getRdtListeners().size()) {
                        return;
                    }
                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                    if (listener != null) {
                        // downloadActive is cleared only while notifying a listener that is not
                        // null.
                        downloadActive = false;
                        listener.onDownloadSuccess(null);
                    }
                }
            }
        }
    };

    /**
     * Opens a channel on the camera's session using the channel field and passes the returned id
     * to every listener. If the session id is negative, no native call is made and
     * onConnectIOTCError is sent instead.
     */
    private Runnable connectTask = new Runnable() {

        @Override
        public void run() {
            // The index is declared outside both loops, but only one branch runs, so each loop
            // starts at 0.
            int i = 0;
            if (camera.getSid() >= 0) {
                rdtChannelId = RDTAPIs.RDT_Create(camera.getSid(), timeoutMs, channel);
                Logger.debug(logTag, "ConnectRDTRun --run--mChannelID:" + rdtChannelId);
                synchronized (camera.getRdtListeners()) {
                    for (; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onCreateRDTResp(camera, rdtChannelId);
                        }
                    }
                }
                return;
            }
            Logger.error(logTag, "[ThreadRDTCreate]-mSID = " + camera.getSid());
            synchronized (camera.getRdtListeners()) {
                for (; i < camera.getRdtListeners().size(); i++) {
                    if (i >= camera.getRdtListeners().size()) {
                        break;
                    }
                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                    Logger.debug(logTag, "[ThreadRDTCreate]-listener = " + listener);
                    if (listener != null) {
                        listener.onConnectIOTCError(camera, camera.getSid());
                    }
                }
            }
        }
    };

    /**
     * Only code in this package can create a controller, and it is bound to one camera for its
     * lifetime.
     */
    protected RdtController(Camera camera) {
        this.camera = camera;
    }

    /**
     * Calls RDT_Initialize on the caller's thread and passes its result code, whatever it is, to
     * every listener.
     */
    public void initRDT() {
        int result = RDTAPIs.RDT_Initialize();
        Logger.debug(logTag, "[initRDT]-result = " + result);
        synchronized (camera.getRdtListeners()) {
            for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                if (i >= camera.getRdtListeners().size()) {
                    return;
                }
                InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                Logger.debug(logTag, "[initRDT]-listener = " + listener);
                if (listener != null) {
                    listener.onInitRDTResp(camera, result);
                }
            }
        }
    }

    /**
     * Teardown order matters. The reader is stopped first, then the channel is destroyed, or a
     * pending create is cancelled when no channel is open, and the pool is shut down last.
     */
    protected void exitRDT() {
        Logger.debug(logTag, "exitRDT---  mRDTChannelID：" + rdtChannelId);
        if (readThread != null) {
            Logger.debug(logTag, "[exitRDT]-mThreadRDTRead.stopThread()");
            // stopRead clears readActive and the interrupt cuts short the 100 ms sleep. join waits
            // at most 300 ms, and the reference is dropped whether or not the thread has ended.
            readThread.stopRead();
            try {
                readThread.interrupt();
                readThread.join(300);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            readThread = null;
        }
        // An open channel is destroyed. Without one, RDT_Create_Exit is used to end a create that
        // may still be in progress.
        if (rdtChannelId >= 0) {
            destroyRDT();
        } else {
            createExitRDT();
        }
        if (executor != null) {
            // shutdown lets already queued tasks finish. Clearing the field makes the next
            // connectRDT or downloadData build a fresh pool.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Starts a dedicated thread for RDT_Create. A call made while a create is still running is
     * ignored, including its channel number.
     */
    protected void createRDT(int channel) {
        Logger.debug(logTag, "[createRDT]-channel = " + channel + ", mThreadRDTCreate = " + createThread);
        if (createThread == null) {
            createThread = new CreateThread(channel);
            createThread.start();
            Logger.debug(logTag, "[ThreadRDTCreate]-Start");
        }
    }

    /**
     * connectTask reads the channel field when it runs, not when it is queued, so two quick calls
     * can both create on the later channel.
     */
    protected void connectRDT(int channel) {
        this.channel = channel;
        Logger.debug(logTag, "connectRDT :" + channel);
        if (executor == null) {
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ConnectThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        }
        executor.execute(connectTask);
    }

    /**
     * Starts RDT_Destroy on its own thread, unless a destroy is already running.
     */
    protected void destroyRDT() {
        Logger.debug(logTag, "destroyRDT---");
        if (destroyThread == null) {
            destroyThread = new DestroyThread();
            destroyThread.start();
        }
    }

    /**
     * Starts RDT_Create_Exit on its own thread, unless one is already running.
     */
    protected void createExitRDT() {
        if (createExitThread == null) {
            createExitThread = new CreateExitThread();
            createExitThread.start();
        }
    }

    /**
     * saveDir is replaced even when a read is already running. That read builds its paths from
     * saveDir for each record, so pictures it has not yet saved go under the new path.
     */
    protected void startFaceRead(String path) {
        saveDir = path;
        if (readThread == null) {
            readThread = new ReadThread();
            readThread.start();
        }
    }

    /**
     * Sets the fields downloadTask reads, then queues it. A second call while a download runs
     * replaces filePath, totalSize and downloadBuffer underneath the running task.
     */
    protected void downloadData(String path, int fileSize) {
        if (fileSize <= 0) {
            Logger.error(logTag, "[downloadData]-fileSize Error");
            return;
        }
        if (executor == null) {
            executor = new ThreadPoolExecutor(
                    corePoolSize,
                    maxPoolSize,
                    keepAliveSeconds,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue(),
                    new DownloadThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());
        }
        filePath = path;
        totalSize = fileSize;
        // The buffer is sized exactly fileSize, matching the bound downloadTask uses for its
        // reads.
        downloadBuffer = new byte[fileSize];
        executor.execute(downloadTask);
    }

    /**
     * The array itself is kept, not copied. A call made while a write is still running is ignored.
     */
    protected void writeData(byte[] data) {
        if (writeThread == null) {
            writeThread = new WriteThread(data);
            writeThread.start();
        }
    }

    /**
     * Acts only when a session exists and no channel is open, then resets the id to -1 and reports
     * RDT_Create_Exit's result. It clears its own field in every case, so a later exitRDT can
     * start a new one.
     */
    private class CreateExitThread extends Thread {

        @Override
        public void run() {
            int result;
            if (camera.getSid() >= 0 && rdtChannelId < 0) {
                result = RDTAPIs.RDT_Create_Exit(camera.getSid(), 1);
                Logger.debug(logTag, "[RDT_Create_Exit]-退出RDT");
                rdtChannelId = -1;
                Logger.debug(logTag, "[ThreadRDTCreateExit]-result = " + result);
                synchronized (camera.getRdtListeners()) {
                    for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "[ThreadRDTCreateExit]-listener = " + listener);
                        if (listener != null) {
                            listener.onCreateExitRDTResp(camera, result);
                        }
                    }
                }
            }
            createExitThread = null;
        }
    }

    /**
     * Creates a channel on the number given to this thread, not on the channel field. The field is
     * cleared before listeners run, so a listener can call createRDT again from its callback.
     */
    private class CreateThread extends Thread {

        int channel;

        CreateThread(int channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            if (camera == null || camera.getSid() < 0) {
                int i = 0;
                Logger.error(logTag, "[ThreadRDTCreate]-mSID = " + camera.getSid());
                createThread = null;
                synchronized (camera.getRdtListeners()) {
                    for (; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Log.i(logTag, "[ThreadRDTCreate]-listener = " + listener);
                        if (listener != null) {
                            listener.onConnectIOTCError(camera, camera.getSid());
                        }
                    }
                }
                return;
            }
            // The id is stored as returned, and listeners receive it as it is.
            rdtChannelId = RDTAPIs.RDT_Create(camera.getSid(), timeoutMs, channel);
            createThread = null;
            Logger.debug(logTag, "[ThreadRDTCreate]-mRDTChannelID = " + rdtChannelId + ", mSID = " + camera.getSid() + ", mChannel = " + channel);
            synchronized (camera.getRdtListeners()) {
                for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                    if (i >= camera.getRdtListeners().size()) {
                        break;
                    }
                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                    Logger.debug(logTag, "[ThreadRDTCreate]-listener = " + listener);
                    if (listener != null) {
                        listener.onCreateRDTResp(camera, rdtChannelId);
                    }
                }
            }
        }
    }

    /**
     * Destroys the open channel and resets the id to -1 whatever RDT_Destroy returns, so later
     * operations see no channel. It then reports the result and clears its own field.
     */
    private class DestroyThread extends Thread {

        @Override
        public void run() {
            int result;
            if (rdtChannelId >= 0) {
                Logger.debug(logTag, "[RDT_Destroy]-销毁RDT--mRDTChannelID：" + rdtChannelId);
                result = RDTAPIs.RDT_Destroy(rdtChannelId);
                rdtChannelId = -1;
                Logger.debug(logTag, "[RDT_Destroy]-销毁RDT");
                Logger.debug(logTag, "[ThreadRDTDestroy]-result = " + result);
                synchronized (camera.getRdtListeners()) {
                    for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "[ThreadRDTDestroy]-listener = " + listener);
                        if (listener != null) {
                            listener.onDestroyRDTResp(camera, result);
                        }
                    }
                }
            }
            destroyThread = null;
        }
    }

    /**
     * Only names the pool's threads; the pool whose factory is used depends on which method
     * created it first.
     */
    public class DownloadThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("DownloadThread");
            return thread;
        }
    }

    /**
     * Same as DownloadThreadFactory but with the name used when connectRDT creates the pool.
     */
    public class ConnectThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ConnectThread");
            return thread;
        }
    }

    /**
     * Reads one face-record stream from the open channel, saves each picture as a PNG, and reports
     * the parsed records or an error. With no open channel it only clears readThread and reports
     * nothing.
     */
    private class ReadThread extends Thread {

        /**
         * Takes effect at the next check of the loop condition; a blocked RDT_Read is not cut
         * short by this.
         */
        public void stopRead() {
            readActive = false;
        }

        @Override
        public void run() {
            String str;
            if (rdtChannelId >= 0) {
                // 8-byte header: 4-byte magic followed by the little-endian payload size
                byte[] header = new byte[8];
                // The header read's return value is not checked; the magic and size checks below
                // decide whether to continue.
                RDTAPIs.RDT_Read(rdtChannelId, header, header.length, timeoutMs);
                byte[] magicBytes = new byte[4];
                byte[] sizeBytes = new byte[4];
                System.arraycopy(header, 0, magicBytes, 0, 4);
                System.arraycopy(header, 4, sizeBytes, 0, 4);
                str = new String(magicBytes);
                fileSize = Packet.byteArrayToInt_Little(sizeBytes, 0);
                Logger.debug(logTag, "[ThreadRDTRead]-headStr：" + str + ", mFileSize = " + fileSize);
                // Anything other than the expected magic, or a negative size, goes to the error
                // report at the end.
                if (magic.equals(str) && fileSize >= 0) {
                    readActive = true;
                    remainingSize = fileSize;
                    tempBuffer = new byte[fileSize];
                    int readSize = 0;
                    int writeOffset = 0;
                    int total = 0;
                    int downloadProgress;
                    try {
                        // Uses the same chunking as downloadTask. For a 180000-byte payload it
                        // requests 102400 bytes, then 77600, with a 100 ms pause and a progress
                        // report after each chunk.
                        while (readActive || total < fileSize) {
                            remainingSize = fileSize - total;
                            if (remainingSize >= chunkSize) {
                                readBuffer = new byte[chunkSize];
                            } else {
                                readBuffer = new byte[remainingSize];
                            }
                            readResult = RDTAPIs.RDT_Read(rdtChannelId, readBuffer, readBuffer.length, timeoutMs);
                            Logger.debug(logTag, "[ThreadRDTRead]-download_result：" + readResult + ", mRDTChannelID = " + rdtChannelId);
                            if (readResult > 0) {
                                System.arraycopy(readBuffer, 0, tempBuffer, writeOffset, readResult);
                                writeOffset += readResult;
                                readSize = readResult;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                total += readSize;
                                downloadProgress = Double.valueOf(total * 1.0 / fileSize * 100).intValue();
                                Logger.debug(logTag, "[ThreadRDTRead]-downloadProgress" + downloadProgress);
                                synchronized (camera.getRdtListeners()) {
                                    for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                        if (n >= camera.getRdtListeners().size()) {
                                            break;
                                        }
                                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                        Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                        if (listener != null) {
                                            listener.onDownloadProgress(downloadProgress);
                                        }
                                    }
                                }
                            } else if (readResult == -10006) {
                                // Only -10006 ends the loop early, and the check after the loop
                                // then reports an error.
                                Logger.error(logTag, "ThreadRDTRead 下载出错，退出RDT");
                                break;
                            }
                        }
                        Logger.debug(logTag, "sum_count = " + total + ", mFileSize = " + fileSize + ", arrTempBuff = " + tempBuffer);
                        // A short total means the payload is incomplete, so nothing is parsed.
                        if (total < fileSize) {
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadError();
                                    }
                                }
                            }
                        } else if (tempBuffer != null) {
                            // Records are parsed only from a complete payload, and the list may
                            // still end up empty.
                            List<FaceRecord> faceList = new ArrayList<>();
                            faceList.clear();
                            int fileIndex = 0;
                            // Each record: familiar ID, face ID, picture size, 64-byte name, then the picture bytes
                            while (fileIndex < fileSize) {
                                // A record header is 76 bytes: three 4-byte integers and the
                                // 64-byte name. Fewer remaining bytes ends parsing, keeping the
                                // records read so far.
                                if (fileSize - fileIndex < 76) {
                                    Logger.error(logTag, "record header error！");
                                    break;
                                }
                                int familiarID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex);
                                int faceID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 4);
                                int filePicSize = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 8);
                                // The picture must fit after its header. For example, with
                                // fileSize 1000 and fileIndex 0, filePicSize can be at most 924.
                                if (filePicSize < 0 || filePicSize > fileSize - fileIndex - 76) {
                                    Logger.error(logTag, "filePicSize error！");
                                    break;
                                }
                                byte[] picNameBytes = new byte[64];
                                System.arraycopy(tempBuffer, fileIndex + 12, picNameBytes, 0, 64);
                                // The name keeps all 64 bytes, including any padding, decoded with
                                // the platform default charset.
                                String facePicName = new String(picNameBytes);
                                Logger.debug(logTag, "familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                // The index moves past both header and picture before the size
                                // test, so a zero-size record is skipped and parsing continues. A
                                // record at 0 with a 500-byte picture puts the next one at 576.
                                fileIndex += 76;
                                fileIndex += filePicSize;
                                if (filePicSize <= 0) {
                                    Logger.error(logTag, "filePicSize error！");
                                } else {
                                    byte[] picData = new byte[filePicSize];
                                    Logger.debug(logTag, "fileIndex = " + fileIndex + ", filePicSize = " + filePicSize + ", arrTempBuffSize = " + tempBuffer.length);
                                    // fileIndex - filePicSize is where this record's picture
                                    // starts, right after its 76-byte header.
                                    System.arraycopy(tempBuffer, fileIndex - filePicSize, picData, 0, filePicSize);
                                    // mkdir creates only the last folder level, so saveDir must
                                    // already exist for the save below to succeed.
                                    File destDir = new File(saveDir + File.separator + familiarID);
                                    if (!destDir.exists()) {
                                        try {
                                            destDir.mkdir();
                                        } catch (SecurityException ex) {
                                        }
                                    }
                                    // A picture with the same familiarID and faceID replaces the
                                    // earlier file.
                                    String savePath = destDir.getAbsoluteFile() + File.separator + faceID + ".png";
                                    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(savePath))) {
                                        stream.write(picData, 0, filePicSize);
                                        stream.flush();
                                        Logger.debug(logTag, "[ThreadRDTRead]-savePath：" + savePath);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A record whose picture could not be saved is left out of
                                        // the list; fileIndex has already moved past it.
                                        continue;
                                    }
                                    FaceRecord record = new FaceRecord();
                                    record.setFamiliarId(familiarID);
                                    record.setFaceId(faceID);
                                    record.setPicSize(filePicSize);
                                    record.setPicName(facePicName);
                                    record.setSelected(false);
                                    faceList.add(record);
                                    Logger.debug(logTag, "[ThreadRDTRead]-familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                }
                            }
                            // Success carries the list of saved records; readActive is cleared
                            // only while notifying a listener that is not null.
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadSuccess(faceList);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // On an exception, whatever total reached decides the outcome: error if
                        // short, otherwise the same parse, save and report as the normal path.
                        Logger.debug(logTag, "sum_count = " + total + ", mFileSize = " + fileSize + ", arrTempBuff = " + tempBuffer);
                        if (total < fileSize) {
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadError();
                                    }
                                }
                            }
                        } else if (tempBuffer != null) {
                            List<FaceRecord> faceList = new ArrayList<>();
                            faceList.clear();

                            int fileIndex = 0;
                            while (fileIndex < fileSize) {
                                if (fileSize - fileIndex < 76) {
                                    Logger.error(logTag, "record header error！");
                                    break;
                                }
                                int familiarID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex);
                                int faceID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 4);
                                int filePicSize = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 8);
                                if (filePicSize < 0 || filePicSize > fileSize - fileIndex - 76) {
                                    Logger.error(logTag, "filePicSize error！");
                                    break;
                                }
                                byte[] picNameBytes = new byte[64];
                                System.arraycopy(tempBuffer, fileIndex + 12, picNameBytes, 0, 64);
                                String facePicName = new String(picNameBytes);
                                Logger.debug(logTag, "familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                fileIndex += 76;
                                fileIndex += filePicSize;
                                if (filePicSize <= 0) {
                                    Logger.error(logTag, "filePicSize error！");
                                } else {
                                    byte[] picData = new byte[filePicSize];
                                    Logger.debug(logTag, "fileIndex = " + fileIndex + ", filePicSize = " + filePicSize + ", arrTempBuffSize = " + tempBuffer.length);
                                    System.arraycopy(tempBuffer, fileIndex - filePicSize, picData, 0, filePicSize);
                                    File destDir = new File(saveDir + File.separator + familiarID);
                                    if (!destDir.exists()) {
                                        try {
                                            destDir.mkdir();
                                        } catch (SecurityException ex2) {
                                        }
                                    }
                                    String savePath = destDir.getAbsoluteFile() + File.separator + faceID + ".png";
                                    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(savePath))) {
                                        stream.write(picData, 0, filePicSize);
                                        stream.flush();
                                        Logger.debug(logTag, "[ThreadRDTRead]-savePath：" + savePath);
                                    } catch (Exception ex2) {
                                        ex2.printStackTrace();
                                        continue;
                                    }
                                    FaceRecord record = new FaceRecord();
                                    record.setFamiliarId(familiarID);
                                    record.setFaceId(faceID);
                                    record.setPicSize(filePicSize);
                                    record.setPicName(facePicName);
                                    record.setSelected(false);
                                    faceList.add(record);
                                    Logger.debug(logTag, "[ThreadRDTRead]-familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                }
                            }
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadSuccess(faceList);
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Any other throwable gets the same report before it is rethrown.
                        Logger.debug(logTag, "sum_count = " + total + ", mFileSize = " + fileSize + ", arrTempBuff = " + tempBuffer);
                        if (total < fileSize) {
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadError();
                                    }
                                }
                            }
                        } else if (tempBuffer != null) {
                            List<FaceRecord> faceList = new ArrayList<>();
                            faceList.clear();

                            int fileIndex = 0;
                            while (fileIndex < fileSize) {
                                if (fileSize - fileIndex < 76) {
                                    Logger.error(logTag, "record header error！");
                                    break;
                                }
                                int familiarID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex);
                                int faceID = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 4);
                                int filePicSize = Packet.byteArrayToInt_Little(tempBuffer, fileIndex + 8);
                                if (filePicSize < 0 || filePicSize > fileSize - fileIndex - 76) {
                                    Logger.error(logTag, "filePicSize error！");
                                    break;
                                }
                                byte[] picNameBytes = new byte[64];
                                System.arraycopy(tempBuffer, fileIndex + 12, picNameBytes, 0, 64);
                                String facePicName = new String(picNameBytes);
                                Logger.debug(logTag, "familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                fileIndex += 76;
                                fileIndex += filePicSize;
                                if (filePicSize <= 0) {
                                    Logger.error(logTag, "filePicSize error！");
                                } else {
                                    byte[] picData = new byte[filePicSize];
                                    Logger.debug(logTag, "fileIndex = " + fileIndex + ", filePicSize = " + filePicSize + ", arrTempBuffSize = " + tempBuffer.length);
                                    System.arraycopy(tempBuffer, fileIndex - filePicSize, picData, 0, filePicSize);
                                    File destDir = new File(saveDir + File.separator + familiarID);
                                    if (!destDir.exists()) {
                                        try {
                                            destDir.mkdir();
                                        } catch (SecurityException ex) {
                                        }
                                    }
                                    String savePath = destDir.getAbsoluteFile() + File.separator + faceID + ".png";
                                    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(savePath))) {
                                        stream.write(picData, 0, filePicSize);
                                        stream.flush();
                                        Logger.debug(logTag, "[ThreadRDTRead]-savePath：" + savePath);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        continue;
                                    }
                                    FaceRecord record = new FaceRecord();
                                    record.setFamiliarId(familiarID);
                                    record.setFaceId(faceID);
                                    record.setPicSize(filePicSize);
                                    record.setPicName(facePicName);
                                    record.setSelected(false);
                                    faceList.add(record);
                                    Logger.debug(logTag, "[ThreadRDTRead]-familarID = " + familiarID + ", faceID = " + faceID + ", filePicSize = " + filePicSize + ", facePicName = " + facePicName);
                                }
                            }
                            synchronized (camera.getRdtListeners()) {
                                for (int n = 0; n < camera.getRdtListeners().size(); n++) {
                                    if (n >= camera.getRdtListeners().size()) {
                                        break;
                                    }
                                    InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(n);
                                    Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                                    if (listener != null) {
                                        readActive = false;
                                        listener.onDownloadSuccess(faceList);
                                    }
                                }
                            }
                        }
                        throw th;
                    }
                } else {
                    // Reached when the header's magic or size is rejected; reported the same way
                    // as an incomplete payload.
                    synchronized (camera.getRdtListeners()) {
                        for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                            if (i >= camera.getRdtListeners().size()) {
                                break;
                            }
                            InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                            Logger.debug(logTag, "[ThreadRDTRead]-listener = " + listener);
                            if (listener != null) {
                                readActive = false;
                                listener.onDownloadError();
                            }
                        }
                    }
                }
            }
            // Cleared on every path except a rethrown throwable, so a new startFaceRead can start
            // another reader.
            readThread = null;
        }
    }

    /**
     * Sends one buffer on the open channel and reports RDT_Write's result. With no open channel
     * nothing is sent or reported.
     */
    private class WriteThread extends Thread {

        byte[] data;

        public WriteThread(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            // The thread was created without a Runnable, so Thread.run does nothing here.
            super.run();
            if (rdtChannelId >= 0) {
                // The whole array is passed in a single RDT_Write call, and its result goes to
                // onUploadResp unchanged.
                int result = RDTAPIs.RDT_Write(rdtChannelId, data, data.length);
                synchronized (camera.getRdtListeners()) {
                    for (int i = 0; i < camera.getRdtListeners().size(); i++) {
                        if (i >= camera.getRdtListeners().size()) {
                            break;
                        }
                        InterfaceCtrl.SimpleIRegisterRDTListener listener = camera.getRdtListeners().get(i);
                        Logger.debug(logTag, "[ThreadRDTWrite]-listener = " + listener);
                        if (listener != null) {
                            listener.onUploadResp(camera, result);
                        }
                    }
                }
                Logger.debug(logTag, "上传结果：" + result);
            }
            // Cleared after reporting, so a listener that calls writeData from onUploadResp is
            // ignored because this write is still marked as running.
            writeThread = null;
        }
    }
}
