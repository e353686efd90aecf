// Stand-in for the camera maker's SDK: ShaderPlanarStitchModel, a kind of RenderModel.
package com.arashivision.insta360.sdk.render.renderer.model;

public class ShaderPlanarStitchModel extends PlanarRenderModel {
    public ShaderPlanarStitchModel(String id) {
        super(id);
    }

    public ShaderPlanarStitchModel(String id, int segmentsW, int segmentsH) {
        super(id);
    }
}
