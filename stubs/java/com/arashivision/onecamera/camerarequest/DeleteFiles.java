// Stand-in for the camera maker's SDK: DeleteFiles, a delete request.
package com.arashivision.onecamera.camerarequest;

import java.util.List;

public class DeleteFiles {
    public List<String> mDeleteUris;
}
