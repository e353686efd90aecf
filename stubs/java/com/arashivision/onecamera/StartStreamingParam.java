// Stand-in for the camera maker's SDK: StartStreamingParam, the preview stream request.
package com.arashivision.onecamera;

import com.arashivision.arcompose.GyroType;
import com.arashivision.onecamera.camerarequest.AudioParam;
import com.arashivision.onecamera.camerarequest.VideoParam;

public class StartStreamingParam {
    public boolean dualStream;
    public GyroType gyroType;
    public VideoParam firstVideoParam;
    public VideoParam secVideoParam;
    public AudioParam audioParam;
    public int previewNum;

    public void setDualStream(boolean dualStream) {
        this.dualStream = dualStream;
    }

    public void setGyroType(GyroType gyroType) {
        this.gyroType = gyroType;
    }

    public void setFirstVideoParam(VideoParam param) {
        firstVideoParam = param;
    }

    public void setSecVideoParam(VideoParam param) {
        secVideoParam = param;
    }

    public void setAudioParam(AudioParam param) {
        audioParam = param;
    }

    public void setPreviewNum(int previewNum) {
        this.previewNum = previewNum;
    }
}
