// Stand-in for the camera maker's SDK: GyroOptionIndexRange, a gyro sample index range.
package com.arashivision.onecamera.camerarequest;

public class GyroOptionIndexRange {
}
