// Stand-in for the camera maker's SDK: CoverParametersConverter, between stored view parameters and online ones.
package com.arashivision.insta360.sdk.render.util;

import org.rajawali3d.math.Matrix4;

public class CoverParametersConverter {
    public static class LocalParameters {
        public double distance;
        public double fov;
        public Matrix4 matrix;
    }

    public static class OnlineParameters {
        public double distance;
        public double fov;
        public double[] euler = new double[3];
    }

    public static void convertTo(LocalParameters local, OnlineParameters online) {
        online.distance = local.distance;
        online.fov = local.fov;
    }

    public static void convertFrom(OnlineParameters online, LocalParameters local) {
        local.distance = online.distance;
        local.fov = online.fov;
        local.matrix = new Matrix4();
    }
}
