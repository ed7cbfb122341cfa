/*
 * Tests how StorageManager names new photos and that it returns no file when external storage is
 * missing. A further test checks that repeated Util.getBytes calls do not leave file descriptors
 * open.
 */
package com.dalvavia.flircamera.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvavia.flircamera.Util;
import com.dalvavia.flircamera.model.CameraType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void namesCountOnAcrossCameraTypes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());

        String first = storage.createFile(CameraType.Camera).getName();
        String second = storage.createFile(CameraType.Flir).getName();

        // The date and time take 8 and 6 digits; the trailing counter is shared by both camera
        // types, so the second name ends in 1, and only thermal names carry "THERMAL".
        assertTrue(first, first.matches("IMG_\\d{8}_\\d{6}_0\\.jpg"));
        assertTrue(second, second.matches("IMG_THERMAL_\\d{8}_\\d{6}_1\\.jpg"));
    }

    @Test
    public void readingFilesLeavesNoDescriptorOpen() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // /proc/self/fd lists the descriptors this process has open, so the test needs a
        // Linux-like system.
        File descriptors = new File("/proc/self/fd");
        int before = descriptors.list().length;
        for (int i = 0; i < 100; i++) {
            Util.getBytes(file.getPath());
        }
        // A slack of 50 allows for descriptors other threads open meanwhile; leaking one per call
        // would add 100.
        assertTrue(descriptors.list().length < before + 50);
    }

    @Test
    public void noFileWithoutExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        // With the medium removed, createFile must return null rather than a path.
        assertNull(new StorageManager(RuntimeEnvironment.getApplication()).createFile(CameraType.Camera));
    }
}
