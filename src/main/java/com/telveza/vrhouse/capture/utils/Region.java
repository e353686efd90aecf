/*
 * Three fixed regions, each with a display name and a numeric index, plus a static currentRegion,
 * starting as CHINA, that the static getters read and setCurrentRegion replaces for the whole
 * process.
 */
package com.telveza.vrhouse.capture.utils;

public enum Region {
    EUROPE("Europe", 1),
    CHINA("China", 2),
    JAPAN("Japan", 3);

    public static Region currentRegion = CHINA;
    private String name;
    private int index;

    private Region(String name, int index){
        this.name = name;
        this.index = index;
    }

    public static Region getCurrentRegion() {return currentRegion;}

    public static void setCurrentRegion(Region currentRegion) {
        Region.currentRegion = currentRegion;
    }

    public static String getCurrentRegionName(){return currentRegion.name;}

    public static int getCurrentRegionIndex(){return currentRegion.index;}

}
