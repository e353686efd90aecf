// Stand-in for the camera maker's SDK: StartStreamResp, an answer to a request.
package com.arashivision.onecamera.cameraresponse;

public class StartStreamResp {
    public long requestID;
}
