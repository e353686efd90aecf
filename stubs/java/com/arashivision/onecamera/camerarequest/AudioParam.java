// Stand-in for the camera maker's SDK: AudioParam, the stream's sound settings.
package com.arashivision.onecamera.camerarequest;

public class AudioParam {
    public int codec;
    public boolean enable;
    public int sampleRate;
    public int bitrate;
}
