/*
 * The start: runs MainActivity under Robolectric, with Host playing the device, and prints what
 * the screen shows. Arguments: ir (start in IR mode), development (isDevelopment), absent (the IR
 * module does not answer), spot=KELVIN and background=KELVIN (the IR scene), scene=IMAGE (what the
 * visible camera sees), frames=N (camera frames to play, 5 by default).
 */
package com.dalvavia.flircamera.view;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.model.TemperatureUnit;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;
import com.dalvavia.flircamera.stubs.ShadowVisibleCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Arguments reach the test through the "start.args" system property because JUnitCore creates Run
 * itself and passes it nothing; run splits them back on single spaces, so no argument may contain
 * a space, a scene path included.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        // Failures are collected in the Result instead of thrown, so each trace is printed here
        // and the exit status carries the outcome: 0 when the run passed, 1 otherwise.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Robolectric runner is what lets MainActivity and the shadows run on the JVM, so the
     * launch has to happen inside this test and not in main.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            Map<String, String> options = new HashMap<>();
            // With no arguments the split yields one empty string, which adds the key "" with
            // "true"; no option looks for that key, so it has no effect.
            for (String arg : System.getProperty("start.args", "").split(" ")) {
                // A limit of 2 keeps any later '=' in the value, so "scene=a=b.png" gives the path
                // "a=b.png"; a bare word such as "ir" maps to "true", and flags are tested only by
                // presence.
                String[] pair = arg.split("=", 2);
                options.put(pair[0], pair.length > 1 ? pair[1] : "true");
            }
            ShadowFlirNative.setPresent(!options.containsKey("absent"));
            // The scene must be set before Host.start, which waits for both cameras to answer; the
            // defaults are 308.15 K (35 °C) at the spot and 293.15 K (20 °C) behind it.
            ShadowFlirNative.setScene(Float.parseFloat(options.getOrDefault("spot", "308.15")),
                    Float.parseFloat(options.getOrDefault("background", "293.15")));
            if (options.containsKey("scene")) {
                ShadowVisibleCamera.setScene(BitmapFactory.decodeFile(options.get("scene")));
            }
            Host host = Host.start(options.containsKey("ir"), options.containsKey("development"));
            // A non-numeric count throws NumberFormatException and fails the run; zero or a
            // negative count plays no frames.
            for (int i = Integer.parseInt(options.getOrDefault("frames", "5")); i > 0; i--) {
                host.frame();
            }
            print(host);
        }

        private static void print(Host host) {
            // The mode is read from the tabs: the camera tab counts as disabled in camera mode, so
            // an enabled one means IR.
            boolean cameraMode = !host.view(R.id.tabCameraModeButton).isEnabled();
            System.out.println("mode: " + (cameraMode ? "camera" : "IR"));
            describe(host, "camera tab", R.id.tabCameraModeButton);
            describe(host, "IR tab", R.id.tabIrModeButton);
            describe(host, "mode tabs", R.id.CameraSelectContainer);
            describe(host, "flash", R.id.flashToggleButton);
            // The shutter is named by its current label rather than a fixed name.
            describe(host, ((Button) host.view(R.id.shutterButton)).getText().toString(), R.id.shutterButton);
            describe(host, "BACK", R.id.backButton);
            describe(host, "SETTINGS", R.id.tabSettingsButton);
            describe(host, "CALIBRATION", R.id.tabCalibrationButton);
            FlirInfo info = host.renderer.mFlirInfo;
            // The thermal line is printed only in IR mode and once the renderer holds a FlirInfo,
            // so an absent module leaves it out.
            if (!cameraMode && info != null) {
                System.out.println("thermal image: " + info.mPixelsX + "x" + info.mPixelsY
                        + ", spot " + celsius(info.mSpotTemp, info) + ", min " + celsius(info.mMinTemp, info)
                        + ", max " + celsius(info.mMaxTemp, info) + ", emissivity " + info.mEmissivity
                        + ", background " + celsius(info.mBackgroundTemp, info));
            }
        }

        /**
         * Readings are in kelvin; they are shown in Celsius within the frame's range limits,
         * whatever unit the app has selected.
         */
        private static String celsius(float kelvin, FlirInfo info) {
            return TemperatureUnit.getTemperatureAsString(kelvin, TemperatureUnit.Units.Celsius, info.mRangeMinTemp, info.mRangeMaxTemp);
        }

        /**
         * A view counts as shown when it and each of its parents are visible.
         */
        private static void describe(Host host, String name, int id) {
            View view = host.view(id);
            System.out.println(name + ": " + (view.isShown() ? "shown" : "hidden")
                    + (view.isEnabled() ? ", enabled" : ", disabled"));
        }
    }
}
