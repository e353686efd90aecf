// Stand-in for the camera maker's SDK: GetFileExtra, a file extra data request.
package com.arashivision.onecamera.camerarequest;

public class GetFileExtra {
    public String uri;
    public int extra_type;
    public GyroOptionIndexRange mGyroOptionIndexRange;
    public GyroOptionTimeRange mGyroOptionTimeRange;
}
