// Stand-in for the camera maker's SDK: GetFileExtraResp, a file extra data answer.
package com.arashivision.onecamera.cameraresponse;

public class GetFileExtraResp {
    public long requestID;
    public byte[] extraData;
}
