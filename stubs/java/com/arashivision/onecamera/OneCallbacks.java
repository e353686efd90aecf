// Stand-in for the camera maker's SDK: OneCallbacks, the camera link's state callbacks.
package com.arashivision.onecamera;

import com.arashivision.onecamera.cameraresponse.TakePictureResponse;
import com.arashivision.onecamera.cameraresponse.VideoResult;

public interface OneCallbacks {
    void onOpenComplete();

    void onError(int level, int code, String type);

    void onStillImageCaptured(int errorCode, String uri);

    void onPhotoCaptured(int error, String uri);

    void onStillImageWithStorageNotify(TakePictureResponse takePictureResponse);

    void onRecordVideoStateNotify(int state, VideoResult videoResult);

    void onTimelapseNotify(int state, VideoResult videoResult);

    void onDetached();

    void onUsbState(int state, int errorCode);

    void onRecordError(int error, RecordType recordType, String message);

    void onRecordComplete(RecordType recordType, String uri);

    void onUsbSpeedTest(String result);
}
