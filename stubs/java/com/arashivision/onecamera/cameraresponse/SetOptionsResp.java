// Stand-in for the camera maker's SDK: SetOptionsResp, the answer to an options change.
package com.arashivision.onecamera.cameraresponse;

public class SetOptionsResp {
    public long requestID;
    public int result;
}
