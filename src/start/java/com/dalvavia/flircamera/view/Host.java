/*
 * Plays the part of the device that Robolectric leaves out, for the start and the tests: external
 * storage mounted, the GL thread's calls into the renderer, the camera's frame notices and the
 * main looper. It does no more than a device would.
 */
package com.dalvavia.flircamera.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dalvavia.flircamera.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainGLSurfaceView renderer;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.renderer = activity.findViewById(R.id.renderer_view);
    }

    /**
     * Launches MainActivity as the launcher would, with the intent extras given, creates the GL
     * surface and waits until both cameras have answered.
     */
    public static Host start(boolean startWithIr, boolean development) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("com.dalvavia.EXTRA_START_WITH_IR", startWithIr);
        intent.putExtra("isDevelopment", development);
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
        host.renderer.onSurfaceCreated(null, null);
        host.renderer.onSurfaceChanged(null, 1280, 720);
        final View irSelect = host.activity.findViewById(R.id.CameraSelectContainer);
        host.waitFor(() -> host.renderer.isRenderCamera()
                && (host.renderer.isRenderFlir() || irSelect.getVisibility() != View.VISIBLE));
        return host;
    }

    /**
     * One camera frame: its notice, then the draw it requests.
     */
    public void frame() {
        renderer.onFrameAvailable(null);
        idle();
        renderer.onDrawFrame(null);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work; gives up
     * after ten seconds.
     */
    public void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            idle();
        }
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }
}
