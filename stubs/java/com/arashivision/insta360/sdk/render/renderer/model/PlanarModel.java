// Stand-in for the camera maker's SDK: PlanarModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public class PlanarModel extends PlanarRenderModel {
    public PlanarModel(String id) {
        super(id);
    }

    public PlanarModel(String id, float width, float height) {
        super(id);
    }

    public void setAdaptiveSizeToSurface(boolean adaptive) {
    }

    public void setCameraAutoAdaptive(boolean adaptive) {
    }
}
