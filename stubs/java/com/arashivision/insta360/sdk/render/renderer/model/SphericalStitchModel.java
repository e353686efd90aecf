// Stand-in for the camera maker's SDK: SphericalStitchModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public class SphericalStitchModel extends SphericalRenderModel {
    public SphericalStitchModel(String id) {
        super(id);
    }

    public SphericalStitchModel(String id, int segmentsW, int segmentsH) {
        super(id);
    }
}
