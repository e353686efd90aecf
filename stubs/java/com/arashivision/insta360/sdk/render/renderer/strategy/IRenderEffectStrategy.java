// Stand-in for the camera maker's SDK: IRenderEffectStrategy, the view angles and camera distances of an effect.
package com.arashivision.insta360.sdk.render.renderer.strategy;

public interface IRenderEffectStrategy {
    double getFov(int screenOrientation);

    double getMinFov(int screenOrientation);

    double getMaxFov(int screenOrientation);

    double getCameraDistance(int screenOrientation);

    double getMinCameraDistance(int screenOrientation);

    double getMaxCameraDistance(int screenOrientation);
}
