// Stand-in for the camera maker's SDK: StickerFactory, which makes stickers from drawables.
package com.arashivision.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.vector.Vector3;

public class StickerFactory {
    private static class Sticker extends Object3D implements ISticker {
    }

    public static ISticker createSphericalSticker(Context context, String bindNodeName, int resId, double angle,
                                                  Vector3 direction, int rotation, float alpha, boolean visible) {
        return new Sticker();
    }

    public static ISticker createPlanarSticker(Context context, String bindNodeName, int resId, double angle,
                                               Vector3 direction, int rotation, float alpha, boolean visible) {
        return new Sticker();
    }
}
