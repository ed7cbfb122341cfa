/*
 * Runs one background thread that writes Exif data into image files, fed by a FIFO queue guarded
 * by this object's monitor. Producers call writeExif (FileSaveWorker does so after each saved
 * image) and block while two requests are pending; the run loop takes the oldest request and calls
 * the storage manager outside the lock. finish lets the thread end once the queue is empty.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.Exif;

import java.io.File;
import java.util.ArrayList;

/**
 * Thread-safe exif writer for worker thread to write exif data of queued image files.
 *
 */
public class ExifWorker extends Thread {

    private final CameraApplication cameraApplication;
    /**
     * With a limit of 2, a third writeExif call waits until the worker has taken a request out.
     */
    private static final int SAVE_QUEUE_LIMIT = 2;
    private boolean stop;
    private ArrayList<ExifRequest> queue;

    /**
     * Exif image file save request.
     */
    private class ExifRequest {
        Exif exif;
        File file;
    }

    /**
     * Constructs and starts the exif worker thread.
     */
    public ExifWorker(CameraApplication cameraApplication) {
        this.cameraApplication = cameraApplication;
        queue = new ArrayList<>();
        start();
    }

    /**
     * Checks whether queue is full or not.
     *
     * @return true if queue size equals or greater than SAVE_QUEUE_LIMIT.
     */
    public synchronized boolean isQueueFull() {
        return queue.size() >= SAVE_QUEUE_LIMIT;
    }

    /**
     * Enqueues new image file exif save request.
     *
     * @param file image file
     * @param exif exif data
     */
    public void writeExif(final File file, final Exif exif) {
        ExifRequest request = new ExifRequest();
        request.exif = exif;
        request.file = file;

        synchronized (this) {
            // Re-checked in a loop because another producer may refill the queue between the
            // wake-up and reacquiring the lock.
            while (queue.size() >= SAVE_QUEUE_LIMIT) {
                try {
                    CameraApplication.debug("saveExif is waiting");
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            queue.add(request);
            // Wakes the worker if it is waiting on an empty queue.
            notifyAll();
        }
    }

    /**
     * Starts running exif worker thread.
     */
    @Override
    public void run() {
        while (true) {
            ExifRequest request;

            synchronized (this) {
                if (queue.isEmpty()) {
                    notifyAll();
                    // Stop is checked only when the queue is empty, so requests queued before
                    // finish are still written.
                    if (stop) return;

                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                request = queue.remove(0);
                // Wakes producers blocked on a full queue.
                notifyAll();
            }

            cameraApplication.getStorageManager().writeExif(request.file, request.exif);
        }
    }

    /**
     * Stops exif worker thread.
     */
    public void finish() {
        synchronized (this) {
            stop = true;
            notifyAll();
        }
    }
}
