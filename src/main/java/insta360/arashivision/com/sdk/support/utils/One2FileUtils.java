/*
 * File-name helpers: the last segment of a path, and a name with a suffix inserted.
 */
package insta360.arashivision.com.sdk.support.utils;

import java.io.File;

public class One2FileUtils {

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    /**
     * Inserts a suffix before the extension: ("a.insp", "1-3") gives "a_1-3.insp".
     */
    public static String getFileName(String fileName, String suffix) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            // A name without a dot just gets the suffix appended: ("video", "1-3") gives
            // "video_1-3".
            return fileName + "_" + suffix;
        }
        return fileName.substring(0, dot) + "_" + suffix + fileName.substring(dot);
    }
}
