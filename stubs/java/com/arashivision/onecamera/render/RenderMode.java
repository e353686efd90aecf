// Stand-in for the camera maker's SDK: RenderMode, how the stream is decoded.
package com.arashivision.onecamera.render;

public class RenderMode {
    public static RenderMode directDecoding() {
        return new RenderMode();
    }
}
