// Stand-in for the camera maker's SDK: VideoAntiShakeController, which steadies the view with gyro data.
package com.arashivision.insta360.sdk.render.controller.gyro;

import com.arashivision.insta360.sdk.render.controller.BaseController;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class VideoAntiShakeController extends BaseController {
    public enum AntiShakeMode {
        ROLLING_SHUTTER, BULLET_TIME, ROLLING_SHUTTER_DIRECTIONAL
    }

    public VideoAntiShakeController(GyroMatrixProvider provider) {
    }

    public VideoAntiShakeController(String url, ISurfacePlayer player, AntiShakeMode mode) {
    }

    public VideoAntiShakeController(String url, ISurfacePlayer player, AntiShakeMode mode, int biasTimeMs, float sweepTimeMs) {
    }
}
