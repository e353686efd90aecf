// Stand-in for the camera maker's SDK: GetFileInfoListResp, a file info list answer.
package com.arashivision.onecamera.cameraresponse;

import java.util.List;

public class GetFileInfoListResp {
    public long requestID;
    public List<FileInfo> mFileInfoList;
}
