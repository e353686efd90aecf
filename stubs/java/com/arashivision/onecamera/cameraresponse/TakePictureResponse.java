// Stand-in for the camera maker's SDK: TakePictureResponse, a capture answer.
package com.arashivision.onecamera.cameraresponse;

public class TakePictureResponse {
}
