// Stand-in for the camera maker's SDK: CameraCaptureStatus, the camera's capture state.
package com.arashivision.onecamera.cameraresponse;

public class CameraCaptureStatus {
    public int state;
    public long capture_time;
}
