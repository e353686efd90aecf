// Stand-in for the camera maker's SDK: the renderer's controllers: the objects they turn and whether they are on.
package com.arashivision.insta360.sdk.render.controller;

import org.rajawali3d.Object3D;

public class BaseController {
    private Object3D[] mHolders = new Object3D[0];
    private boolean mEnabled;

    public void setHolders(Object3D... holders) {
        mHolders = holders;
    }

    public Object3D getHolder(int index) {
        return mHolders[index];
    }

    public void resetHolders() {
        for (Object3D holder : mHolders) {
            holder.setOrientation(new org.rajawali3d.math.Quaternion());
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void destroy() {
        mHolders = new Object3D[0];
    }
}
