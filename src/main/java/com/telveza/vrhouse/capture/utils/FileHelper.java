package com.telveza.vrhouse.capture.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileHelper {
    private final String TAG = FileHelper.class.getName();

    /**
     * Makes sure the parent folder exists and reports whether it does afterwards. A bare file name
     * has no parent, so new File(null) throws NullPointerException; write catches this and returns
     * false.
     */
    private Boolean checkFilePathDirs(File path) {
        File dirs = new File(path.getParent());
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        return dirs.exists();
    }

    /**
     * Replaces any existing content using the platform default charset. Returns false if the
     * folder cannot be made or any exception occurs.
     */
    public Boolean write(String path, String text) {
        Boolean done = false;
        try {
            File file = new File(path);
            if (checkFilePathDirs(file)) {
                // If the file already exists this returns false and nothing happens;
                // FileOutputStream truncates it anyway.
                file.createNewFile();
                FileOutputStream stream = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                done = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "write: ", e);
        }
        return done;
    }

    /**
     * Returns the whole content, null if the file is missing or unreadable, and "" for an empty
     * file. The content is decoded whole with the default charset.
     */
    public String read(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            FileInputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            while ((length = stream.read(buffer)) > 0) {
                content.write(buffer, 0, length);
            }
            stream.close();
            return content.toString();
        } catch (Exception e) {
            Log.e(TAG, "read: ", e);
            return null;
        }
    }

    /**
     * Deletes the specified File. If the File is a directory, then it deletes
     * its contents first.
     *
     * @param fileToDelete the file to be deleted
     * @throws IOException if unable to delete file
     */
    public void deleteRecursive(File fileToDelete) throws IOException {
        if (fileToDelete.isDirectory())
            for (File child : fileToDelete.listFiles())
                deleteRecursive(child);
        // Children go first because File.delete fails on a non-empty folder. The first failure
        // stops with an IOException and leaves the remaining entries in place.
        if (!fileToDelete.delete())
            throw new IOException("Unable to delete " + fileToDelete + ".");
    }
}
