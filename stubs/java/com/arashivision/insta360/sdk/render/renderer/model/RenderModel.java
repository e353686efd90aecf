// Stand-in for the camera maker's SDK: RenderModel, the scene node a source is drawn on: its layers, camera, matrices and stickers.
package com.arashivision.insta360.sdk.render.renderer.model;

import com.arashivision.insta360.arutils.source.ISource;
import com.arashivision.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.arashivision.insta360.sdk.render.renderer.model.sticker.StickerManager;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;

public abstract class RenderModel extends Object3D {
    private final Object3D[] mLayers = {new Object3D(), new Object3D()};
    private final Camera mCamera = new Camera();
    private final StickerManager mStickerManager = new StickerManager(this);
    private Matrix4 mPreMatrix = new Matrix4();
    private Matrix4 mPostMatrix = new Matrix4();

    public RenderModel(String id) {
        super(id);
        mLayers[0].addChild(mLayers[1]);
    }

    public Object3D getLayerAt(int index) {
        return mLayers[index];
    }

    public Object3D getLastNode() {
        return mLayers[mLayers.length - 1];
    }

    public Camera getCamera() {
        return mCamera;
    }

    public boolean typeEquals(RenderModel other) {
        return other != null && other.getClass() == getClass();
    }

    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix;
    }

    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix;
    }

    public StickerManager getStickerManager() {
        return mStickerManager;
    }

    public void buildModel(Insta360PanoRenderer renderer, ISource source) {
    }
}
