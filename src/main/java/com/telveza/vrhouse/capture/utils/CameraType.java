/*
 * Holds the camera type selected for capture in a static field shared by every caller, starting at
 * RICOH. Each constant carries a display name and a 1-based index.
 */
package com.telveza.vrhouse.capture.utils;

public enum CameraType {
    FISH_EYE("Fish_Eye", 1),
    RICOH("Ricoh", 2),
    SLR("SLR", 3);

    private String name;
    private int index;
    public static CameraType[] cameraTypes = new CameraType[]{FISH_EYE, RICOH, SLR};
    public static CameraType currentCameraType = RICOH;

    CameraType(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public static CameraType getCurrentCameraType() {
        return currentCameraType;
    }

    public static String getCurrentCameraTypeName() {
        return currentCameraType.name;
    }

    public static int getCurrentCameraTypeIndex() {
        return currentCameraType.index;
    }

    /**
     * The index is 1-based and matches cameraTypes order: 1 gives FISH_EYE and 3 gives SLR. 0, 4
     * or any other value falls back to RICOH.
     */
    public static void setCurrentCameraType(int index) {
        if (index >= 1 && index <= cameraTypes.length) {
            currentCameraType = cameraTypes[index - 1];
        } else {
            currentCameraType = RICOH;
        }
    }
}
