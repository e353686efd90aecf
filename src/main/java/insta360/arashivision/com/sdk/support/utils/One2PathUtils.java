/*
 * Builds every path by joining its parts under one static cache folder. That folder is the JVM
 * temp folder until setCacheFolder replaces it, so setCacheFolder must run before the first path
 * is taken. Each getter also creates the folders above the returned file and leaves the file
 * itself to the caller.
 */
package insta360.arashivision.com.sdk.support.utils;

import java.io.File;

/**
 * Folders under the cache folder for the files the support layer makes: thumbnails, seamless and
 * HDR results (those in use and those put aside, per work) and optimization frames.
 */
public class One2PathUtils {
    private static String sCacheFolder = System.getProperty("java.io.tmpdir");

    public static void setCacheFolder(String cacheFolder) {
        sCacheFolder = cacheFolder;
    }

    private static String path(String... parts) {
        File file = new File(sCacheFolder);
        for (String part : parts) {
            file = new File(file, part);
        }
        // Every caller passes at least one part, so the parent is never null. A failed mkdirs and
        // an existing folder are both ignored.
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    public static String getThumbnailPath(String subFolder, String fileName) {
        return path("thumbnail", subFolder, fileName);
    }

    public static String getSeamlessUnusedPath(String workName, String fileName) {
        // ("w1", "a.jpg") gives <cache>/seamless/w1/unused/a.jpg; the using variant differs only
        // in that one folder.
        return path("seamless", workName, "unused", fileName);
    }

    public static String getSeamlessUsingPath(String workName, String fileName) {
        return path("seamless", workName, "using", fileName);
    }

    public static String getHDRUnusedPath(String workName, String fileName) {
        return path("hdr", workName, "unused", fileName);
    }

    public static String getHDRUsingPath(String workName, String fileName) {
        return path("hdr", workName, "using", fileName);
    }

    public static String getHDRStitchPath(String fileName) {
        return path("hdr", "stitch", fileName);
    }

    public static String getOffsetOptimizedPath(String workName) {
        return path("offset", workName + ".jpg");
    }
}
