// Stand-in for the camera maker's SDK: FishEyeStrategy, the plain fisheye view.
package com.arashivision.insta360.sdk.render.renderer.strategy;

public class FishEyeStrategy extends LittleStarStrategy {
    public FishEyeStrategy() {
        super(90, 0, -1, -1, 0);
    }
}
