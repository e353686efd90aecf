/*
 * Reads a panorama image's pitch and roll from its XMP GPano pose properties and returns them as a
 * JSON string with the keys Pitch and Roll. getRotationInfo runs the metadata read on each call.
 * readMetaDataByMedia fills the instance's xmpData map only when the image has an XMP directory.
 * Read errors are printed and leave the map as it was.
 */
package com.telveza.vrhouse.capture.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExifReader {

    private String imagePath;
    private String TAG = "ExifReader : ";
    private Map<String, String> xmpData;
    private String pitch = "GPano:PosePitchDegrees";
    private String roll = "GPano:PoseRollDegrees";

    public ExifReader(String imagePath) {
        this.imagePath = imagePath;
        this.xmpData = null;
    }

    public String getRotationInfo() {

        readMetaDataByMedia();
        Map<String, String> jsonInfo = new HashMap<>();
        // With no XMP data both values default to "0.0". With XMP present but no pose property,
        // the lookup gives null for that key instead of a default.
        if (xmpData != null) {
            jsonInfo.put("Pitch", xmpData.get(pitch));
            jsonInfo.put("Roll", xmpData.get(roll));
        } else {
            jsonInfo.put("Pitch", "0.0");
            jsonInfo.put("Roll", "0.0");
        }
        return JSON.toJSONString(jsonInfo);
    }

    private void readMetaDataByMedia() {
        File jpegFile = new File(this.imagePath);
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(jpegFile);
            XmpDirectory xmpDir = metadata.getFirstDirectoryOfType(XmpDirectory.class);
            // images without XMP data fall back to the default rotation
            if (xmpDir != null) {
                xmpData = xmpDir.getXmpProperties();
            }
            // Logged at error level even on success, so the parsed XMP properties show up in the
            // log for every image.
            Log.e(TAG, "readMetaDataByMedia: " + JSON.toJSONString(this.xmpData));
        } catch (ImageProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
