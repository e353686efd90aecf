// Stand-in for the camera maker's SDK: SphericalModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public class SphericalModel extends SphericalRenderModel {
    public SphericalModel(String id) {
        super(id);
    }
}
