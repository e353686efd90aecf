/*
 * Writes a fixed two-floor house document for a given ID, name and completion flag to the path
 * HousePath gives for that house's panorama data, so tests can start from a stored house.
 */
package com.telveza.vrhouse.capture;

import android.content.Context;

import com.telveza.vrhouse.capture.utils.FileHelper;
import com.telveza.vrhouse.capture.utils.HousePath;

/**
 * Writes a house file as the capture page stores it: HouseModel JSON at PanoramaData.txt, here
 * two floors, a room with two panoramas, a room with none and a room with one.
 */
class HouseFiles {
    static void write(Context context, String houseID, String name, boolean completed) {
        // Initialised first so that the path lookup below resolves against this context.
        HousePath.init(context);
        String json = String.format("{'ID':'%s','Name':'%s','IsCompleted':%b,'IsPhotographed':true,'CustomerHouseId':'C-%s','Floors':["
                + "{'ID':'f1','Name':'1F','Rooms':[{'ID':'r1','Name':'Kitchen','PanoramaImages':[{'ID':'p1','FileName':'p1.jpg'},"
                + "{'ID':'p2','FileName':'p2.jpg'}]},{'ID':'r2','Name':'Hall'}]},"
                + "{'ID':'f2','Name':'2F','Rooms':[{'ID':'r3','Name':'Bedroom','PanoramaImages':[{'ID':'p3','FileName':'p3.jpg'}]}]}]}",
                houseID, name, completed, name);
        // The template uses apostrophes to avoid escaping, and every one becomes a double quote
        // here to give valid JSON. The name also fills CustomerHouseId, so "Flat" gives "C-Flat".
        new FileHelper().write(HousePath.getPanoramaDataPath(houseID), json.replace('\'', '"'));
    }
}
