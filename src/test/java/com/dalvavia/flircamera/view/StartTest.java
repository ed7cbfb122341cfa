/*
 * Robolectric tests of how the app starts. The first two drive the main screen through Host and
 * check which mode tab is disabled, what the renderer draws and whether the settings tab shows.
 * The third makes Camera.open return null and checks that CameraHandler.open fails and tells its
 * listener onFailed once, with no onReady.
 */
package com.dalvavia.flircamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.dalvavia.flircamera.CameraHandler;
import com.dalvavia.flircamera.CameraHandlerEventListener;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;
import com.dalvavia.flircamera.stubs.ShadowVisibleCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensInCameraModeWithThePreviewRunning() {
        Host host = Host.start(false, false);
        host.frame();

        // The tab of the mode in use is expected to be disabled and the other one enabled.
        assertFalse(host.view(R.id.tabCameraModeButton).isEnabled());
        assertTrue(host.view(R.id.tabIrModeButton).isEnabled());
        assertTrue(host.renderer.isRenderCamera());
        // The settings tab is expected to be hidden in camera mode; the IR test expects it shown
        // and enabled.
        assertFalse(host.view(R.id.tabSettingsButton).isShown());
    }

    @Test
    public void opensInIrModeWithThermalDataReady() {
        Host host = Host.start(true, false);
        host.frame();

        assertFalse(host.view(R.id.tabIrModeButton).isEnabled());
        assertTrue(host.renderer.isRenderFlir());
        // ShadowFlirNative.getImage fills these from FlirNative's maximum pixel counts, so when
        // that shadow is in use they check those constants.
        assertEquals(160, host.renderer.mFlirInfo.mPixelsX);
        assertEquals(120, host.renderer.mFlirInfo.mPixelsY);
        assertTrue(host.view(R.id.tabSettingsButton).isShown());
        assertTrue(host.view(R.id.tabSettingsButton).isEnabled());
    }

    /**
     * A device without a back-facing camera, where Camera.open returns null.
     */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowVisibleCamera {
        /**
         * This replaces the no-argument open with one that returns null, as Android's does on a
         * device without a back-facing camera; other methods keep ShadowVisibleCamera's behaviour.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void aCameraThatDoesNotOpenIsReportedAsFailed() {
        // Records the callbacks in order, so the check at the end proves onFailed came exactly
        // once and onReady never.
        final List<String> told = new ArrayList<>();
        // setupActivity creates the activity and runs it through its start lifecycle before the
        // handler gets it.
        CameraHandler handler = new CameraHandler(new CameraHandlerEventListener() {
            public void onCaptureComplete(CameraType cameraType, byte[] data, Exif exif) { }
            public void onCaptureFailed(CameraType cameraType) { }
            public void onFailed(CameraType cameraType) { told.add("failed"); }
            public void onReady(CameraType cameraType) { told.add("ready"); }
        }, Robolectric.setupActivity(MainActivity.class));

        assertFalse(handler.open());
        assertEquals(Collections.singletonList("failed"), told);
    }
}
