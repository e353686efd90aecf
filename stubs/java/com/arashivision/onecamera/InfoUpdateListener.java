// Stand-in for the camera maker's SDK: InfoUpdateListener, the camera's answers and notifications.
package com.arashivision.onecamera;

public interface InfoUpdateListener {
    void onRecordFpsUpdate(int fps);

    void onLivePushStarted(String rtmpUrl);

    void onCameraInfoNotify(int type, int error, Object object);
}
