// Stand-in for the camera maker's SDK: a RenderModel's stickers, hung by name under its last node.
package com.arashivision.insta360.sdk.render.renderer.model.sticker;

import com.arashivision.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.Object3D;

public class StickerManager {
    private final RenderModel mModel;

    public StickerManager(RenderModel model) {
        mModel = model;
    }

    public void addSticker(String name, ISticker sticker) {
        Object3D node = (Object3D) sticker;
        node.setName(name);
        mModel.getLastNode().addChild(node);
    }

    public void removeSticker(String name) {
        Object3D node = mModel.getLastNode().getChildByName(name);
        if (node != null) {
            mModel.getLastNode().removeChild(node);
        }
    }
}
