// Stand-in for the camera maker's SDK: GetOptionsResp, the answer with the camera's options.
package com.arashivision.onecamera.cameraresponse;

import com.arashivision.onecamera.Options;

public class GetOptionsResp {
    public long requestID;
    public Options result;
}
