/*
 * Tells panoramas apart without loading pixels: by extension for camera files, otherwise by the
 * decoded size.
 */
package insta360.arashivision.com.sdk.support.utils;

import android.graphics.BitmapFactory;

import java.io.File;

public class PanoramaFileFilter {

    /**
     * Camera files (insp, insv) are panoramas; an image is one when it is twice as wide as high.
     */
    public static boolean isPanorama(File file) {
        if (FrameworksSystemUtils.isInspOrInsv(file.getName())) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // A failed decode leaves the sizes at -1, so the height check rejects it; 6080x3040 passes
        // and 4000x3000 does not.
        return options.outHeight > 0 && options.outWidth == 2 * options.outHeight;
    }
}
