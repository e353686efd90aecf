/*
 * Turns a house's captured panoramas into derived files on disk: six tile images per panorama,
 * square thumbnails, and one JSON summary of the house's panoramas. generatePanoramaTileImages
 * walks the panorama directory and hands each image to the native slicer in ImageProcessor. It
 * writes each slice it receives through the callback and reports percentage progress as slices
 * arrive. Work already on disk is skipped: panoramas that have all six tiles, and thumbnails whose
 * file exists. createSingleViewData reads the stored house model and flattens its floors, rooms
 * and panoramas into a HotSpot list, and getFileName supplies the base name that ties a panorama
 * to its tile and thumbnail files.
 */
package com.telveza.vrhouse.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.telveza.vrhouse.capture.model.Floor;
import com.telveza.vrhouse.capture.model.HotSpot;
import com.telveza.vrhouse.capture.model.HouseData;
import com.telveza.vrhouse.capture.model.HouseModel;
import com.telveza.vrhouse.capture.model.PanoramaImage;
import com.telveza.vrhouse.capture.model.Room;
import com.telveza.vrhouse.capture.utils.FileHelper;
import com.telveza.vrhouse.capture.utils.HousePath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class HouseProcessor {
    /**
     * Log tag, the fully qualified class name.
     */
    private String TAG = HouseProcessor.class.getName();

    /**
     * Returns false without work when SyncManager.checkAvailablity() fails. It also returns false
     * at the first image the native slicer rejects, leaving later images unprocessed, and on any
     * exception. If the panorama directory cannot be listed, listFiles returns null and the
     * resulting exception ends here with false.
     */
    boolean generatePanoramaTileImages(final String houseId, final VRHouse.OnProcessListener listener) {
        if (!SyncManager.checkAvailablity()) {
            return false;
        }

        try {
            String panoramaImagesPath = HousePath.getPanoramaImagesPath(houseId);
            final String panoTileImageRootPath = HousePath.getPanoramaTileImagesPath(houseId);//get panoramaTileImages path.
            File file = new File(panoramaImagesPath);
            File[] subFile = file.listFiles();
            // One-element array so the anonymous callback can increment a count shared with the
            // loop.
            final int[] progress = {0};//number of processed tiles.
            ImageProcessor imageProcessor = new ImageProcessor();
            // Progress denominator. With 3 panoramas it is 18; if one is skipped (6) and one fully
            // sliced (12), the next slice reports 13 * 100 / 18 = 72 after integer truncation.
            final int sum = subFile.length * 6;//six positions in a panorama Image.
            for (File f : subFile) {
                // All-or-nothing check: one missing tile out of six regenerates the whole set for
                // that panorama.
                if (isPanoramaTileImagesExist(houseId, f)) {//if PanoramaTileImages exist, skip
                    progress[0] += 6;
                    continue;
                }
                final String filePath = f.getAbsolutePath();

                final String fileName = getFileName(filePath);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                ImageProcessor.OnGenerateTileImagesListener call = new ImageProcessor.OnGenerateTileImagesListener() {
                    @Override
                    public void onSliced(String category, Bitmap combine) {
                        progress[0]++;
                        ImageUtils.saveBitmap(combine, panoTileImageRootPath + fileName + category + ".jpg",
                                93);
                        combine.recycle();
                        if (listener != null)
                            listener.onProgress(houseId, progress[0] * 100 / sum);
                    }
                };
                boolean res = imageProcessor.generatePanoramaTileImages(bitmap, call);
                // The source bitmap is recycled once the native call returns, before the next file
                // is decoded.
                bitmap.recycle();
                if (!res)
                    return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "generatePanoramaTileImages: ", e);
            return false;
        }
        return true;
    }

    /**
     * True only when all six files named base name + "_" + suffix + ".jpg" exist in the tile
     * directory.
     */
    private boolean isPanoramaTileImagesExist(String houseId, File f) {
        String fileName = getFileName(f.getAbsolutePath());
        String panoTileImageRootPath = HousePath.getPanoramaTileImagesPath(houseId);
        String[] suffixs = {"u", "d", "l", "r", "f", "b"};
        boolean isExist = true;
        for (String s : suffixs) {// u d l r f b
            File file = new File(panoTileImageRootPath + fileName + "_" + s + ".jpg");
            if (!file.exists())
                isExist = false;
        }
        return isExist;
    }

    /**
     * An existing thumbnail is left untouched and counts as success. extractThumbnail scales the
     * shorter side to 256 and centre-crops, so a 2048×1024 input keeps its middle 1024×1024
     * region.
     */
    boolean generateThumbnailImage(Bitmap bitmap, String houseId, String fileName) {
        String filePath = HousePath.getThumbnailImagesPath(houseId) + fileName + ".jpg";
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
                ImageUtils.saveBitmap(thumbnail, filePath, 93);
            } catch (Exception e) {
                Log.e(TAG, "generateThumbnailImage: ", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true even when no house model is read, in which case nothing is written. When Floors
     * is null, an empty HouseData with none of its fields set is still serialised and written.
     */
    boolean createSingleViewData(String houseId) {
        try {
            HouseModel houseModel = HousePath.readHouse(houseId);

            if (houseModel != null) {
                HouseData houseData = new HouseData();
                if (houseModel.Floors != null) {
                    List<HotSpot> hotSpots = new ArrayList<>();
                    for (Floor f : houseModel.Floors) {
                        if (f.Rooms != null) {
                            for (Room r : f.Rooms) {
                                if (r.PanoramaImages != null) {
                                    // Each panorama becomes one hotspot, in floor, room, then
                                    // image order, with image and thumbnail paths both built from
                                    // the panorama's FileName.
                                    for (PanoramaImage p : r.PanoramaImages) {
                                        HotSpot hotSpot = new HotSpot();
                                        hotSpot.Name = p.Name;
                                        hotSpot.ImagePath = "PanoramaImages/" + p.FileName;
                                        hotSpot.ThumbnailPath = "ThumbnailImages/" + p.FileName;
                                        hotSpot.ID = p.ID;
                                        hotSpots.add(hotSpot);
                                    }
                                }
                            }
                        }
                    }
                    houseData.HotSpots = hotSpots;
                    houseData.Name = houseModel.Name;
                    houseData.TakePhotoDate = houseModel.TakePhotoDate;
                    houseData.IsPhotographed = houseModel.IsPhotographed;
                    houseData.CustomerHouseId = houseModel.CustomerHouseId;
                    houseData.CaptureVersion = houseModel.CaptureVersion;
                }

                // Any exception while reading, serialising or writing is logged below and turns
                // into false.
                String jsonStr = JSON.toJSONString(houseData);
                String filePath = HousePath.getSingleViewDataPath(houseId);
                FileHelper fileHelper = new FileHelper();
                fileHelper.write(filePath, jsonStr);
            }

        } catch (Exception e) {
            Log.e(TAG, "createSingleViewData: ", e);
            return false;
        }
        return true;
    }


    /**
     * Base name between the last "/" and the last ".": "/sd/house/PanoramaImages/room1.jpg" gives
     * "room1". Returns null when either character is missing.
     */
    String getFileName(String filePath) {
        int start = filePath.lastIndexOf("/");
        int end = filePath.lastIndexOf(".");
        if (start != -1 && end != -1) {
            return filePath.substring(start + 1, end);
        }
        return null;
    }
}
