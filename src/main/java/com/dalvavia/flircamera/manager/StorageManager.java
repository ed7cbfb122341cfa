/*
 * Saves captured photos to DCIM/Camera on shared storage and keeps a smaller JPEG preview of each
 * in the app's private files directory. saveImage is the entry point: it hands plain camera bytes
 * to saveCameraFile or thermal pixel words to saveFlirImage, and both take a unique path from
 * createFile. It then writes the preview and asks the media scanner to index the full image.
 * writeExif is a separate later step that rewrites an already saved JPEG in place to add the
 * measurement block as a maker note. One fileCounter is shared by both camera types on the same
 * instance.
 */
package com.dalvavia.flircamera.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.FlirHandler;
import com.dalvavia.flircamera.Util;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class StorageManager {

    /**
     * Result of saveImage, pairing the saved full image with its preview file; as a non-static
     * inner class each instance belongs to a StorageManager.
     */
    public class FileResponse {
        public File file;
        public File previewFile;
    }

    public static final String DCIM =
            Environment
                    .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM).toString();

    public static final String DIRECTORY = DCIM + "/Camera";

    /**
     * Names have one-second resolution, so createFile appends fileCounter to keep two shots in the
     * same second apart.
     */
    public static final SimpleDateFormat fileFormat = new SimpleDateFormat(
            "yyyyMMdd_HHmmss", Locale.US);

    private final File previewImagePath;
    private final Context context;

    /**
     * Starts at 0 for each instance, goes up on every name handed out and is never reset.
     */
    private int fileCounter;

    public StorageManager(Context context) {
        this.context = context;

        // Previews live here, inside app storage, and are never passed to the media scanner.
        previewImagePath = new File(context.getFilesDir(), "images");
    }

    /**
     * A missing directory is created with its parents; otherwise every entry in it is deleted,
     * though File.delete leaves non-empty subdirectories in place.
     */
    public void erasePreviousPreviewImages(File directory) {

        if(!directory.exists()) {
            directory.mkdirs();
        } else {
            File[] previewImages = directory.listFiles();

            for (File image: previewImages) {
                image.delete();
            }
        }
    }

    /**
     * Only builds a path and never creates the file itself; returns null when external storage is
     * not mounted or the folder cannot be made writable.
     */
    public File createFile(CameraType type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            CameraApplication.error("sd card is not mounted!");
            return null;
        }
        File storageDir = new File(DIRECTORY);
        // mkdirs also returns false when the folder already exists, so the result is judged by
        // isDirectory and canWrite below instead.
        storageDir.mkdirs();

        if (!storageDir.isDirectory() || !storageDir.canWrite()) {
            CameraApplication.error("failed to create directory ",
                    storageDir.getAbsolutePath());
            return null;
        }

        String timeStamp = fileFormat.format(new Date());
        String path = storageDir.getPath() + File.separator;

        // With fileCounter at 3, a thermal shot is named "IMG_THERMAL_" plus the yyyyMMdd_HHmmss
        // stamp plus "_3.jpg", and the counter moves to 4.
        switch (type) {
            case Camera:
                path += "IMG_" + timeStamp + "_" + fileCounter++ + ".jpg";
                break;
            case Flir:
                path += "IMG_THERMAL_" + timeStamp + "_" + fileCounter++ + ".jpg";
                break;
            default:
                throw new IllegalArgumentException("MediaType " + type
                        + " is not supported.");
        }

        File mediaFile = new File(path);

        if (mediaFile == null) {
            CameraApplication.error("Could not create mediaFile");
            return null;
        }
        CameraApplication.debug("Taking snapshot to : " + mediaFile.getPath());
        return mediaFile;
    }

    public FileResponse saveImage(byte[] data, Exif exif, CameraType type) throws IOException {

        File file = null;
        switch (type) {
            case Camera:
                file = saveCameraFile(data);
                break;
            case Flir:
                // The size is fixed, so data must hold at least 1024 * 768 four-byte words, that
                // is 3,145,728 bytes.
                file = saveFlirImage(data, FlirHandler.Width, FlirHandler.Height);
                break;
            default:
                CameraApplication.error("Invalid camera type ", type);
                break;
        }
        // No file means the image was not saved, and the caller is told so by a null response.
        if (file == null) {
            return null;
        }

        File previewFile = new File(previewImagePath + "/photoPreview_" + fileFormat.format(new Date()) + ".jpeg");
        // The preview is decoded from the file just written, so it shows the encoded JPEG; the
        // second argument is 800 * 600 = 480000.
        Bitmap thumb = Util.resizeBitmap(Util.getBytes(file.getAbsolutePath()), 800*600);

        // Preview failures are only logged; the response is still returned with the preview path
        // set.
        try (FileOutputStream out = new FileOutputStream(previewFile)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (FileNotFoundException e) {
            CameraApplication.error("File not found: " + e.getMessage());
        } catch (IOException e) {
            CameraApplication.error("Error accessing file: " + e.getMessage());
        } catch (Exception e) {
            CameraApplication.error("Invalid file: " + e.getMessage());
        }

        FileResponse response = new FileResponse();
        response.file = file;
        response.previewFile = previewFile;

        // Scanning makes the full image visible to gallery apps on the device.
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null, null);

        return response;
    }

    /**
     * Writes the bytes unchanged, so they must already be a complete JPEG to match the .jpg name
     * from createFile. Returns null when there is no file to write or the write fails.
     */
    private File saveCameraFile(byte[] data) {

        File file = createFile(CameraType.Camera);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (Exception e) {
            CameraApplication.error("Could not write data to path: ", file);
            file = null;
        } finally {
            try {
                out.close();
            } catch (Exception e) {

            }
        }

        return file;
    }

    public File saveFlirImage(byte[] imageData, int width, int height) throws IOException { // Convert rgba bytes to argb jpg

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ByteBuffer byteBuffer = ByteBuffer.wrap(imageData);

        int[] intArray = new int[width * height];
        // A wrapped ByteBuffer is big-endian by default, so the first byte of each group of four
        // ends up in the top eight bits of the int.
        byteBuffer.asIntBuffer().get(intArray);

        for (int i = 0; i < intArray.length; i++) {
            int number = intArray[i];
            // The low byte moves to the top and the other three shift down eight bits: bytes 0x10,
            // 0x20, 0x30, 0xFF read as 0x102030FF and become 0xFF102030.
            int a = (number & 0xFF) << 24;
            int r = ((number & 0xFF000000) >> 24) << 16;
            int g = ((number & 0x00FF0000) >> 16) << 8;
            int b = (number & 0x0000FF00) >> 8;

            intArray[i] = a | r | g | b;
        }

        // Starting at the last row (offset 1024 * 767 = 785408 for the default size) with stride
        // -width reads rows bottom-up, so the image is flipped vertically.
        bmp.setPixels(intArray, width * (height - 1), -width, 0, 0, width, height);

        File file = createFile(CameraType.Flir);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress reports a failed write by returning false.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                CameraApplication.error("Could not write data to path: ", file);
                file = null;
            }
        } catch (Exception e) {
            CameraApplication.error("Could not write data to path: ", file,
                    " error message: ", e.getMessage());
            file = null;
        } finally {
            try {
                if(out != null)
                    out.close();
            } catch (IOException ioe) {
                // do nothing
            }
        }

        // The bitmap is not returned, so its pixel memory is freed as soon as it has been encoded.
        bmp.recycle();

        return file;
    }

    /**
     * Does nothing when exif is null; otherwise replaces the maker note in the file's EXIF
     * directory and keeps the rest of the metadata.
     */
    public void writeExif(File file, Exif exif) {
        if(exif == null)
            return;

        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        TiffOutputSet outputSet = null;

        try {
            // The whole file is read first because opening a FileOutputStream on the same path
            // truncates it.
            byte[] jpeg = Util.getBytes(file.getAbsolutePath());

            final ImageMetadata metadata = Imaging.getMetadata(jpeg);

            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // Metadata from a non-JPEG file fails this cast; the exception is caught below and
            // only logged.
            final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

            if (null != jpegMetadata) {
                final TiffImageMetadata exifWrapper = jpegMetadata.getExif();
                if (null != exifWrapper) {
                    outputSet = exifWrapper.getOutputSet();
                }
            }

            if (null == outputSet) {
                outputSet = new TiffOutputSet();
            }

            final TiffOutputDirectory exif0directory = outputSet.getOrCreateExifDirectory();
            // Removing the old maker note first leaves exactly one copy after the add below.
            exif0directory.removeField(ExifTagConstants.EXIF_TAG_MAKER_NOTE);

            // Block layout is imageKey, version, serial, followed by temp, minTemp, maxTemp,
            // emissivity and backgroundTemp, in that order.
            byte[] ints = Util.intsToByteArray(exif.imageKey, exif.version, exif.serial);
            byte[] floats = Util.floatsToByteArray(exif.temp, exif.minTemp, exif.maxTemp, exif.emissivity, exif.backgroundTemp);

            byte[] arr = new byte[ints.length + floats.length];

            System.arraycopy(ints, 0, arr, 0, ints.length);
            System.arraycopy(floats, 0, arr, ints.length, floats.length);

            exif0directory.add(ExifTagConstants.EXIF_TAG_MAKER_NOTE, arr);

            // The lossless rewrite copies the image data unchanged and replaces only the EXIF
            // segment.
            new ExifRewriter().updateExifMetadataLossless(jpeg, bufferedOutputStream, outputSet);
            CameraApplication.debug("EXIF written.");

        } catch (Exception ex) {
            CameraApplication.error("Could not write exif to path: ", file.getAbsolutePath(),
                    " error message: ", ex.getMessage());
        } finally {

            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();

                if (bufferedOutputStream != null)
                    bufferedOutputStream.close();

            } catch (IOException ignored) {}
        }
    }
}
