// Stand-in for the camera maker's SDK: GetFileListResp, a file list answer.
package com.arashivision.onecamera.cameraresponse;

import java.util.List;

public class GetFileListResp {
    public long requestID;
    public List<String> mUriList;
}
