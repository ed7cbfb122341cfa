/*
 * Runs one background thread that saves captured image bytes through the storage manager, fed by a
 * FIFO queue of at most two requests guarded by this object's monitor. saveImage blocks callers
 * while the queue is full; the run loop removes the oldest request, saves it outside the lock,
 * reports the file and preview paths to that request's listener on this worker thread, then queues
 * the Exif data for the saved file on the application's Exif worker. finish ends the thread once
 * the queue is empty.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.manager.StorageManager;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Thread-safe filesave class for worker thread to save queued image files.
 *
 */
public class FileSaveWorker extends Thread {

    private final CameraApplication cameraApplication;
    private static final int SAVE_QUEUE_LIMIT = 2;
    private boolean stop;
    private ArrayList<SaveRequest> queue;

    /**
     * Image file save request.
     */
    private class SaveRequest {
        byte[] data;
        Exif exif;
        CameraType cameraType;
        CameraEventListener listener;
    }

    /**
     * Constructs and starts the filesaver worker thread.
     */
    public FileSaveWorker(CameraApplication cameraApplication) {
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
        // Lets a caller check, without blocking, whether saveImage would currently wait.
        return queue.size() >= SAVE_QUEUE_LIMIT;
    }

    /**
     * Enqueues new image file save request.
     *
     * @param data image file data
     * @param exif exif data
     * @param listener event listener
     */
    public void saveImage(final byte[] data,
                          final Exif exif,
                          final CameraType cameraType,
                          final CameraEventListener listener) {
        SaveRequest request = new SaveRequest();
        request.data = data;
        request.exif = exif;
        request.cameraType = cameraType;
        request.listener = listener;

        synchronized (this) {
            // Re-checked in a loop because another producer may refill the queue between the
            // wake-up and reacquiring the lock.
            while (queue.size() >= SAVE_QUEUE_LIMIT) {
                try {
                    CameraApplication.debug("saveImage is waiting");
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            queue.add(request);
            notifyAll();
        }
    }

    /**
     * Starts running filesaver worker thread.
     */
    @Override
    public void run() {
        while (true) {
            SaveRequest request;

            synchronized (this) {
                if (queue.isEmpty()) {
                    notifyAll();
                    // Stop takes effect only on an empty queue, so pending saves finish first.
                    if (stop) return;

                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                request = queue.remove(0);
                notifyAll();
            }

            try {
                // Runs without the lock held, so producers can keep enqueueing while a file is
                // written.
                StorageManager.FileResponse response = cameraApplication.getStorageManager().saveImage(request.data, request.exif, request.cameraType);
                if (response != null) {
                    request.listener.onImageSaved(response.file.getAbsolutePath(), response.previewFile.getAbsolutePath(), request.cameraType);
                    // Exif is written only after the listener has been told the file exists, and
                    // this call blocks this thread while the Exif queue already holds two
                    // requests.
                    cameraApplication.exifWorker.writeExif(response.file, request.exif);

                } else {
                    CameraApplication.error("Could not save image with given data!");
                }
            } catch (IOException e) {
                // An IOException is only logged; the loop continues with the next request.
                CameraApplication.error("Could not save image!");
            }
        }
    }

    /**
     * Stops filesaver worker thread.
     */
    public void finish() {
        synchronized (this) {
            stop = true;
            notifyAll();
        }
    }
}
