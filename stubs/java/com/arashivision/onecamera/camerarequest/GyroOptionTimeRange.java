// Stand-in for the camera maker's SDK: GyroOptionTimeRange, a gyro time range.
package com.arashivision.onecamera.camerarequest;

public class GyroOptionTimeRange {
    public long start;
    public long duration;
}
