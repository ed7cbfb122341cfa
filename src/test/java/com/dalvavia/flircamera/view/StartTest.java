package com.dalvavia.flircamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavia.flircamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensInCameraModeWithThePreviewRunning() {
        Host host = Host.start(false, false);
        host.frame();

        assertFalse(host.view(R.id.tabCameraModeButton).isEnabled());
        assertTrue(host.view(R.id.tabIrModeButton).isEnabled());
        assertTrue(host.renderer.isRenderCamera());
        assertFalse(host.view(R.id.tabSettingsButton).isShown());
    }

    @Test
    public void opensInIrModeWithThermalDataReady() {
        Host host = Host.start(true, false);
        host.frame();

        assertFalse(host.view(R.id.tabIrModeButton).isEnabled());
        assertTrue(host.renderer.isRenderFlir());
        assertEquals(160, host.renderer.mFlirInfo.mPixelsX);
        assertEquals(120, host.renderer.mFlirInfo.mPixelsY);
        assertTrue(host.view(R.id.tabSettingsButton).isShown());
        assertTrue(host.view(R.id.tabSettingsButton).isEnabled());
    }
}
