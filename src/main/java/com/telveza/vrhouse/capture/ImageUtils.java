/*
 * Static helpers for the capture screens' image files. They write JPEGs, copy raw picture bytes,
 * read the EXIF turn and apply it, and make a 256×256 thumbnail. getBitmapOrientation and
 * rotateBitmap work as a pair: the degrees the first returns can be passed straight to the second.
 * Most failures are logged and answered with a neutral result (no file, 0 degrees) rather than
 * thrown; saveExifImage is the exception and throws.
 */
package com.telveza.vrhouse.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.telveza.vrhouse.capture.utils.HousePath;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Writes the bitmap as a JPEG of the given quality; a failure is logged.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        // try-with-resources closes the file even when compress fails partway.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap: " + path, e);
        }
    }

    /**
     * Copies the picture's bytes unchanged, so its EXIF data stays.
     */
    public static void saveExifImage(InputStream input, String path) throws IOException {
        // Only the output is closed here; the caller opens the input stream and must close it.
        try (OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the input, so every byte up to that point is copied in
            // chunks of at most 8192.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for.
     */
    public static int getBitmapOrientation(String path) {
        try {
            // A missing tag reads as NORMAL. Flipped or transposed orientations also fall to the
            // default, so they give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "getBitmapOrientation: " + path, e);
            // An unreadable file gives 0, so the caller leaves the picture unturned.
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by the given degrees.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            // For 0 the very same Bitmap is returned, not a copy; a caller that recycles the input
            // afterwards must check for this.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 turn swaps the sizes, so a 4000×3000 bitmap comes back as 3000×4000. The
        // true flag filters while rotating.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes ThumbnailImages/<baseName>.jpg from the panorama's first small SLR shot.
     */
    public static void generateSLRThumbnail(String houseId, String baseName) {
        // decodeFile gives null when the file is missing or cannot be decoded.
        Bitmap shot = BitmapFactory.decodeFile(HousePath.getSmallFishEyeImagesPath(houseId) + baseName + "_1.jpg");
        if (shot == null) {
            Log.e(TAG, "generateSLRThumbnail: no shot for " + baseName);
            return;
        }
        // extractThumbnail scales the shorter side to 256 and crops the centre. A 4000×3000 shot
        // becomes 341×256, then the middle 256 columns are kept, and the result is saved at JPEG
        // quality 93.
        saveBitmap(ThumbnailUtils.extractThumbnail(shot, 256, 256), HousePath.getThumbnailImagesPath(houseId) + baseName + ".jpg", 93);
    }
}
