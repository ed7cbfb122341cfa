/*
 * Times a code section: startMeasurement records System.nanoTime, and endMeasurement computes the
 * elapsed nanoseconds and logs whole milliseconds, e.g. 2,500,000 ns is logged as 2 ms; a null
 * message gets a default label.
 */
package com.dalvavia.flircamera;

import android.text.TextUtils;

public class Measurement {

    public long startTime;
    public long endTime;
    public long duration;
    public String message;


    public static Measurement startMeasurement(String message) {
        Measurement measurement = new Measurement();
        measurement.startTime = System.nanoTime();
        measurement.message = message == null ? "Measurement: " : message;

        return measurement;
    }

    public void endMeasurement() {
        endTime = System.nanoTime();
        duration = endTime - startTime;

        CameraApplication.debug("Measurement: ", TextUtils.isEmpty(message) ? "" : message + " ", duration / 1000000, " ms");
    }
}
