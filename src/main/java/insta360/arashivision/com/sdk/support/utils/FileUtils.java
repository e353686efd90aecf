/*
 * File helpers that delete trees bottom-up and write byte arrays, reporting failure by return
 * value rather than by exception.
 */
package insta360.arashivision.com.sdk.support.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void fullDelete(File file) {
        // listFiles is null for a plain file, so the recursion stops there. Children go first
        // because a non-empty folder cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                fullDelete(child);
            }
        }
        file.delete();
    }

    /**
     * Writes data to file, making its folder first; false when it cannot be written.
     */
    public static boolean saveToFile(File file, byte[] data) {
        if (data == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // A failed mkdirs is not checked here; the open below then fails and false is
            // returned.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
