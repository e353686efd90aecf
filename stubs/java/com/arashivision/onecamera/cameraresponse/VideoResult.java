// Stand-in for the camera maker's SDK: VideoResult, a recording answer.
package com.arashivision.onecamera.cameraresponse;

public class VideoResult {
}
