// Stand-in for the camera maker's SDK: GyroMatrixType, the gyro matrix layout.
package com.arashivision.insta360.sdk.render.controller.gyro;

public enum GyroMatrixType {
    ONE
}
