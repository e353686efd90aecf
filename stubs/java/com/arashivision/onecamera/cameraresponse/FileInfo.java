// Stand-in for the camera maker's SDK: FileInfo, a file on the camera.
package com.arashivision.onecamera.cameraresponse;

public class FileInfo {
}
