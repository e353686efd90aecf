/*
 * Each check hands its extensions to one shared helper that adds the dot, so "clip.MP4" counts as
 * video and "xmp4" does not.
 */
package insta360.arashivision.com.sdk.support.utils;

/**
 * Media kinds told by file extension, case aside.
 */
public class FrameworksSystemUtils {

    private static boolean endsWith(String path, String... extensions) {
        for (String extension : extensions) {
            if (StringUtils.endsWithIgnoreCase(path, "." + extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMp4OrInsv(String path) {
        return endsWith(path, "mp4", "insv");
    }

    public static boolean isJpegOrInspOrPng(String path) {
        return endsWith(path, "jpg", "jpeg", "insp", "png");
    }

    /**
     * insp and insv also appear in the lists above, so a camera file passes two of these checks.
     */
    public static boolean isInspOrInsv(String path) {
        return endsWith(path, "insp", "insv");
    }
}
