// Stand-in for the camera maker's SDK: SetFileExtraResp, an answer to a request.
package com.arashivision.onecamera.cameraresponse;

public class SetFileExtraResp {
    public long requestID;
}
