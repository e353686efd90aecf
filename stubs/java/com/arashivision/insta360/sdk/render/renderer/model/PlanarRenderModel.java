// Stand-in for the camera maker's SDK: PlanarRenderModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public abstract class PlanarRenderModel extends RenderModel {
    public PlanarRenderModel(String id) {
        super(id);
    }
}
