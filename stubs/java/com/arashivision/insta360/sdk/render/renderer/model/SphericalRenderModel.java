// Stand-in for the camera maker's SDK: SphericalRenderModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public abstract class SphericalRenderModel extends RenderModel {
    public SphericalRenderModel(String id) {
        super(id);
    }
}
