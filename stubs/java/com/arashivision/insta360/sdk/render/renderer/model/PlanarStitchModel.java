// Stand-in for the camera maker's SDK: PlanarStitchModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public class PlanarStitchModel extends PlanarRenderModel {
    public PlanarStitchModel(String id) {
        super(id);
    }
}
