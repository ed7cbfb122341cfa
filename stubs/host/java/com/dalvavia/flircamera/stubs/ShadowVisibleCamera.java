/*
 * Stand-in for the visible-light camera's picture: Robolectric's camera hands takePicture's JPEG
 * callback an empty array, so this shadow hands it a real JPEG at the camera's current picture
 * size, made from the scene image that a test or a run gives, or a plain grey frame without one.
 */
package com.dalvavia.flircamera.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowVisibleCamera extends ShadowCamera {
    private static Bitmap scene;

    @RealObject
    private Camera camera;

    public static void resetScene() {
        scene = null;
    }

    public static void setScene(Bitmap image) {
        scene = image;
    }

    /**
     * The picture arrives on the main looper, as a camera opened off it delivers it.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        Bitmap picture;
        if (scene != null) {
            picture = Bitmap.createScaledBitmap(scene, size.width, size.height, true);
        } else {
            picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }
}
