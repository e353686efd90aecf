// Stand-in for the camera maker's SDK: VideoParam, one video stream's settings.
package com.arashivision.onecamera.camerarequest;

public class VideoParam {
    public int bitrate;
    public int fps;
    public boolean enableGyro;
    public int width;
    public int height;
}
