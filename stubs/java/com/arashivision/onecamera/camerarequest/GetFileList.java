// Stand-in for the camera maker's SDK: GetFileList, a file list request.
package com.arashivision.onecamera.camerarequest;

public class GetFileList {
    public int media_type;
    public int limit;
    public int start;
}
