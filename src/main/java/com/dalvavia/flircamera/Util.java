/*
 * Static helpers with no shared state: decode image bytes into a bitmap downsampled to a pixel
 * budget, read a file into memory, pack floats or ints into byte arrays, round a double to a
 * number of decimals, and parse a file of colon-separated lines into a map. Failures are logged
 * through CameraApplication.error and returned to callers as null.
 */
package com.dalvavia.flircamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class Util {
    /**
     * Chooses a power of two up to 8, then a multiple of 8. Example: 640x480 with a budget of
     * 19200 gives 307200/19200 = 16, sqrt 4, which stays 4. An initial size of 5 rounds up to 8,
     * and 10 rounds to 16. maxNrOfPixels must be positive.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int maxNrOfPixels) {
        int pixels = options.outWidth * options.outHeight;

        int initialSize = (int) Math.ceil(Math.sqrt((double) pixels / maxNrOfPixels));

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * targetSize is a pixel budget, not a side length. The first decode reads only the dimensions,
     * and a width or height of -1 means the bytes are not a decodable image. Returns null in that
     * case and also when decoding runs out of memory.
     */
    public static Bitmap resizeBitmap(byte[] bitmapData, int targetSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = computeSampleSize(options, targetSize);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
        } catch (OutOfMemoryError e) {
            CameraApplication.error("Out of memory!");
            return null;
        }
    }

    public static byte[] getBytes(String sourcePath) {
        File imgFile = new File(sourcePath);
        // The buffer is sized from the file length before the file is opened; a missing file fails
        // on open and yields null.
        byte[] bytesArray = new byte[(int) imgFile.length()];
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            fis.read(bytesArray); //read file into bytes[]
            return bytesArray;
        } catch (Exception e) {
            CameraApplication.error("Could not read file ", sourcePath);
            return null;
        }
    }

    public static byte[] floatsToByteArray(float... values) {
        // ByteBuffer writes big-endian by default, four bytes per value, so two values give an
        // 8-byte array; the same holds for ints below.
        ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / 8 * values.length);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    public static byte[] intsToByteArray(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * Scales, rounds half up and scales back. Example: 3.14159 with 2 decimals gives 314.159, then
     * 314, then 3.14.
     */
    public static double roundToNumberOfDecimals(double d, int nrOfDecimals) {
        double pow = Math.pow(10, nrOfDecimals);
        d = d * pow;
        d = Math.round(d);
        d = d / pow;
        return d;
    }

    public static HashMap<String, String> readKeyValuesFromFile(File file) {
        BufferedReader br = null;
        try {
            HashMap<String, String> result = new HashMap<String, String>();
            br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            while (line != null) {
                // Only text before the first colon and between the first and second colons is
                // kept. "a:" gives key a with an empty value, because split drops trailing empty
                // strings. A later duplicate key replaces the earlier one.
                String[] values = line.split(":");
                if (values != null && values.length > 0) {
                    String key = values[0];
                    String value = values.length > 1 ? values[1] : "";
                    result.put(key, value);
                }
                line = br.readLine();
            }
            return result;
        } catch (FileNotFoundException e) {
            CameraApplication.error("Could not find file ", file.getAbsolutePath());
            return null;
        } catch (Exception e) {
            CameraApplication.error("readKeyValuesFromFile(): ", e.getMessage());
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
