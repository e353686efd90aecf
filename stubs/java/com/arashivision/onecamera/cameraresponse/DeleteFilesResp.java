// Stand-in for the camera maker's SDK: DeleteFilesResp, an answer to a request.
package com.arashivision.onecamera.cameraresponse;

public class DeleteFilesResp {
    public long requestID;
}
