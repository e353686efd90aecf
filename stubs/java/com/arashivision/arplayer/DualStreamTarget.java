// Stand-in for the camera maker's SDK: DualStreamTarget, the player's two-surface target.
package com.arashivision.arplayer;

import android.view.Surface;

public class DualStreamTarget {
    public DualStreamTarget(OnDualStreamFrameRenderCallback callback, Surface surface, Surface secondSurface) {
    }

    public interface OnDualStreamFrameRenderCallback {
        void onDualStreamFrameRender(DualStreamTarget target, DualShadowObj shadowObj);

        void onDualStreamSurfaceRender(DualStreamTarget target, DualExtra extra);
    }

    public static class DualShadowObj {
    }

    public static class DualExtra {
        public float[] getGyroMatrix() {
            return null;
        }
    }
}
