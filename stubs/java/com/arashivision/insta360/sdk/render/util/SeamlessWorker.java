// Stand-in for the camera maker's SDK: SeamlessWorker, the seam blender (no blender here: blends fail).
package com.arashivision.insta360.sdk.render.util;

public class SeamlessWorker {
    public void setEnabled(boolean enabled) {
    }

    public void init(int width, int height, String offset) {
    }

    public int blendImage(String imagePath, String outputPath, int width, int height) {
        return -1;
    }

    public int blendImageWithNotSetImage(String imagePath, String outputPath, int width, int height) {
        return -1;
    }

    public void release() {
    }
}
