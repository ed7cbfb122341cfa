/*
 * Exercises photo capture end to end on a started activity, using the shutter button, the F12 key,
 * the flash and the back button. The visible camera and the native thermal module are shadowed so
 * their scenes can be set. Tests wait for files to appear in StorageManager.DIRECTORY and for the
 * preview thumbnail to show. Saved JPEGs are decoded to check their size, colours and names, and
 * for thermal photos the EXIF maker note. Other tests cover a failed save, queued notes written on
 * exit, the preview popup and the broadcast sent on back.
 */
package com.dalvavia.flircamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.Util;
import com.dalvavia.flircamera.manager.StorageManager;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;
import com.dalvavia.flircamera.stubs.ShadowVisibleCamera;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Before
    public void emptyCameraFolder() {
        ShadowFlirNative.reset();
        ShadowVisibleCamera.resetScene();
        // Every earlier photo is deleted so that counts and newest() see only this test's files.
        for (File file : photos()) {
            file.delete();
        }
    }

    private static File[] photos() {
        File[] files = new File(StorageManager.DIRECTORY).listFiles();
        // listFiles returns null while the directory does not exist yet. Returning an empty array
        // keeps the counts and loops working.
        return files == null ? new File[0] : files;
    }

    private static void waitForPhotos(Host host, int count) {
        // The wait also requires the preview container to be shown, so the save has reached the
        // thumbnail, not only the file.
        host.waitFor(() -> photos().length >= count && host.view(R.id.previewImageContainer).isShown());
    }

    private static File newest() {
        File newest = null;
        for (File file : photos()) {
            // Names carry the date, the time and a sequence suffix, so the greatest name is the
            // latest photo. For example, IMG_..._1.jpg sorts after IMG_..._0.jpg taken in the same
            // second. The result is null when the folder is empty.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    @Test
    public void shutterAndF12SaveTheCameraPictureWithPreview() {
        // A 64x48 all-red scene is saved as an 800x600 photo, so the centre pixel checks that the
        // scaled image kept the scene.
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.RED);
        ShadowVisibleCamera.setScene(scene);
        Host host = Host.start(false, false);
        host.frame();

        host.view(R.id.shutterButton).performClick();
        host.frame();
        waitForPhotos(host, 1);

        File photo = newest();
        assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}_0\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(800, saved.getWidth());
        assertEquals(600, saved.getHeight());
        int centre = saved.getPixel(400, 300);
        // JPEG compression shifts colours, so the centre is checked against thresholds rather than
        // exact red.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60);
        // The saved path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        File[] previews = new File(host.activity.getFilesDir(), "images").listFiles();
        assertEquals(1, previews.length);
        assertNotNull(BitmapFactory.decodeFile(previews[0].getPath()));

        // An F12 key down and up acts as a second shutter press, and its photo gets sequence
        // suffix 1.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F12));
        host.frame();
        waitForPhotos(host, 2);
        assertEquals(2, photos().length);
        assertTrue(newest().getName().endsWith("_1.jpg"));
    }

    @Test
    public void thermalShutterSavesTheImageWithItsMakerNote() throws Exception {
        // The spot reading checked at the end must land near the first value, 330 K.
        ShadowFlirNative.setScene(330f, 290f);
        Host host = Host.start(true, false);
        host.frame();
        // The renderer's FlirInfo is kept so the maker note can be compared with it.
        FlirInfo info = host.renderer.mFlirInfo;

        host.view(R.id.shutterButton).performClick();
        host.frame();
        waitForPhotos(host, 1);
        // Exiting first makes sure the maker note is written, since exit writes the notes of
        // queued photos, as the next test shows.
        host.activity.exitActivity(null);

        File photo = newest();
        assertTrue(photo.getName(), photo.getName().matches("IMG_THERMAL_\\d{8}_\\d{6}_0\\.jpg"));
        byte[] jpeg = Util.getBytes(photo.getPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1024, saved.getWidth());
        assertEquals(768, saved.getHeight());
        JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(jpeg);
        // The note is read in ByteBuffer's default big-endian order: three ints (file key,
        // version, serial), then five floats (spot, min, max, emissivity, background), 32 bytes in
        // all.
        ByteBuffer note = ByteBuffer.wrap(metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKER_NOTE).getByteArrayValue());
        assertEquals(Platform.IMAGE_FILE_KEY, note.getInt());
        assertEquals(Platform.versionNumber, note.getInt());
        assertEquals(Platform.getSerialNumber(), note.getInt());
        assertEquals(info.mSpotTemp, note.getFloat(), 0.001f);
        assertEquals(info.mMinTemp, note.getFloat(), 0.001f);
        assertEquals(info.mMaxTemp, note.getFloat(), 0.001f);
        // The fourth float is the emissivity, which is still 0.95 here because nothing changed it.
        assertEquals(0.95f, note.getFloat(), 0.001f);
        assertEquals(info.mBackgroundTemp, note.getFloat(), 0.001f);
        assertTrue(info.mSpotTemp > 329f && info.mSpotTemp < 335f);
    }

    @Test
    public void exitWritesTheMakerNotesOfPhotosStillQueued() throws Exception {
        Host host = Host.start(true, false);
        host.frame();
        host.view(R.id.shutterButton).performClick();
        host.frame();
        host.view(R.id.shutterButton).performClick();
        host.frame();
        // What the back button runs once the latest capture is saved, here while both still are
        // queued.
        host.renderer.cameraApplication.exit();

        // Both queued photos exist and each carries a maker note, so exit wrote them instead of
        // dropping them.
        assertEquals(2, photos().length);
        for (File photo : photos()) {
            JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(photo);
            assertNotNull(photo.getName(), metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_MAKER_NOTE));
        }
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheNextOneSaved() {
        Host host = Host.start(false, false);
        host.frame();
        // With storage removed the save fails and no file appears, so the test waits for the
        // logged error instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.view(R.id.shutterButton).performClick();
        host.frame();
        host.waitFor(() -> ShadowLog.getLogsForTag("ThermalCamera").stream()
                .anyMatch(item -> item.msg.equals("Could not save image with given data!")));

        // After remounting, the next capture must save despite the earlier failure, which gives
        // exactly one photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.view(R.id.shutterButton).performClick();
        host.frame();
        waitForPhotos(host, 1);
        assertEquals(1, photos().length);
    }

    @Test
    public void shutterWaitsForThermalData() {
        Host host = Host.start(true, false);

        // No frame has been rendered, so there is no thermal data yet and the press does not
        // request a capture.
        host.view(R.id.shutterButton).performClick();

        assertFalse(host.renderer.isCaptureRequested());
    }

    @Test
    public void flashPulsesTheTorchAndStillTakesThePhoto() {
        Host host = Host.start(false, false);
        host.frame();
        host.view(R.id.flashToggleButton).performClick();

        host.view(R.id.shutterButton).performClick();
        host.frame();
        waitForPhotos(host, 1);

        assertEquals(1, photos().length);
        boolean torchTried = false;
        // Here the torch call fails and logs its error. The log shows the flash path ran, and the
        // photo count shows the failure did not stop the capture.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThermalCamera")) {
            torchTried |= item.msg.startsWith("Settings torch power failed");
        }
        assertTrue(torchTried);
    }

    @Test
    public void thumbnailOpensThePreviewUntilTouched() {
        Host host = Host.start(false, false);
        host.frame();
        host.view(R.id.shutterButton).performClick();
        host.frame();
        waitForPhotos(host, 1);

        // Clicking the thumbnail opens an ImagePopup showing the picture, and a touch-down
        // dismisses it.
        host.view(R.id.previewImage).performClick();

        ImagePopup popup = (ImagePopup) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(((android.widget.ImageView) popup.findViewById(R.id.imagePopupSrc)).getDrawable());
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void backBroadcastsTheLatestPhotoAndFinishes() {
        Host host = Host.start(false, false);
        host.frame();
        host.view(R.id.shutterButton).performClick();

        // Back is pressed right after the shutter, while the capture is pending, and must not
        // finish the activity.
        host.view(R.id.backButton).performClick();
        assertFalse("refused while the capture is pending", host.activity.isFinishing());

        host.frame();
        waitForPhotos(host, 1);
        host.view(R.id.backButton).performClick();

        assertTrue(host.activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast, with action com.dalvavia.PHOTO, carrying the newest photo's path
        // as a Uri under "latest".
        assertEquals(1, sent.size());
        assertEquals("com.dalvavia.PHOTO", sent.get(0).getAction());
        assertEquals(Uri.parse(newest().getPath()), sent.get(0).getParcelableExtra("latest"));
    }

    @Test
    public void backWithoutPhotoFinishesSilently() {
        Host host = Host.start(false, false);
        host.frame();

        // Without any photo, back finishes the activity and sends no broadcast.
        host.view(R.id.backButton).performClick();

        assertTrue(host.activity.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
