// Stand-in for the camera maker's SDK: LittleStarStrategy, the little planet effect.
package com.arashivision.insta360.sdk.render.renderer.strategy;

public class LittleStarStrategy implements IRenderEffectStrategy {
    private final double mFov;
    private final double mDistance;

    public LittleStarStrategy(double fov, double distance, double minFov, double minDistance, double rotation) {
        mFov = fov;
        mDistance = distance;
    }

    @Override
    public double getFov(int screenOrientation) {
        return mFov;
    }

    @Override
    public double getMinFov(int screenOrientation) {
        return mFov;
    }

    @Override
    public double getMaxFov(int screenOrientation) {
        return mFov;
    }

    @Override
    public double getCameraDistance(int screenOrientation) {
        return mDistance;
    }

    @Override
    public double getMinCameraDistance(int screenOrientation) {
        return mDistance;
    }

    @Override
    public double getMaxCameraDistance(int screenOrientation) {
        return mDistance;
    }
}
