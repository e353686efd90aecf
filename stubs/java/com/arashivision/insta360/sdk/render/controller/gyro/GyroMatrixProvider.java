// Stand-in for the camera maker's SDK: GyroMatrixProvider, the source of gyro matrices.
package com.arashivision.insta360.sdk.render.controller.gyro;

public interface GyroMatrixProvider {
    float[] getMatrix(double timeCode);

    GyroMatrixType getGyroMatrixType();
}
