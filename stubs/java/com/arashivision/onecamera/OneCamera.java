// Stand-in for the camera maker's SDK: OneCamera, the link to an Insta360 ONE camera. openWifi opens a TCP connection to the camera's address; open state, options and stream answers come back through OneCallbacks and InfoUpdateListener on the handlers given.
package com.arashivision.onecamera;

import android.content.Context;
import android.os.Handler;

import com.arashivision.onecamera.camerarequest.DeleteFiles;
import com.arashivision.onecamera.camerarequest.GetFileExtra;
import com.arashivision.onecamera.camerarequest.GetFileList;
import com.arashivision.onecamera.camerarequest.SetFileExtra;
import com.arashivision.onecamera.cameraresponse.GetOptionsResp;
import com.arashivision.onecamera.cameraresponse.SetOptionsResp;
import com.arashivision.onecamera.cameraresponse.StartStreamResp;
import com.arashivision.onecamera.render.RenderMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OneCamera {
    private final OneCallbacks mCallbacks;
    private final Handler mHandler;
    private Handler mInfoHandler;
    private InfoUpdateListener mInfoListener;
    private volatile Socket mSocket;
    private long mLastRequestId;
    private final Options mOptions = new Options();

    public OneCamera(Context context, OneCallbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
    }

    public void setPreviewDeltaNs(long deltaNs) {
    }

    public void setInfoUpdateListener(Handler handler, InfoUpdateListener listener) {
        mInfoHandler = handler;
        mInfoListener = listener;
    }

    /** USB adapter link: there is no USB camera here. */
    public void open(Object param) {
    }

    /** Connects to the camera; state 0 reports the link up, an error reports it failed. */
    public void openWifi(Object param, int timeoutMs, String ip, int port) {
        new Thread(() -> {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), timeoutMs);
                mSocket = socket;
                mHandler.post(() -> mCallbacks.onUsbState(0, 0));
            } catch (IOException e) {
                mHandler.post(() -> mCallbacks.onError(1, -1, e.toString()));
            }
        }).start();
    }

    public void close(Object param) {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    public void release() {
        close(null);
    }

    public void sendHeartBeat() {
    }

    public int getTunelPort() {
        return mSocket != null ? mSocket.getPort() : 0;
    }

    public long getAllOptionsAsync() {
        GetOptionsResp resp = new GetOptionsResp();
        resp.requestID = ++mLastRequestId;
        resp.result = mOptions;
        notifyInfo(54, 0, resp);
        return resp.requestID;
    }

    public long setOptionsAsync(Options options) {
        if (options.getMediaOffset() != null) mOptions.setMediaOffset(options.getMediaOffset());
        if (options.getOriginOffset() != null) mOptions.setOriginOffset(options.getOriginOffset());
        SetOptionsResp resp = new SetOptionsResp();
        resp.requestID = ++mLastRequestId;
        resp.result = 0;
        notifyInfo(53, 0, resp);
        return resp.requestID;
    }

    public long startStreaming(StartStreamingParam param) {
        StartStreamResp resp = new StartStreamResp();
        resp.requestID = ++mLastRequestId;
        notifyInfo(50, 0, resp);
        return resp.requestID;
    }

    public void stopStreaming(Object param) {
        notifyInfo(51, 0, null);
    }

    private void notifyInfo(int type, int error, Object object) {
        if (mInfoListener != null) {
            mInfoHandler.post(() -> mInfoListener.onCameraInfoNotify(type, error, object));
        }
    }

    public void switchRenderMode(RenderMode mode) {
    }

    public void updatePanoOffset(String offset) {
    }

    public void setAudioSource(AudioSource source) {
    }

    public void suggestApplyGyroStabilizer(boolean apply, boolean directional) {
    }

    public void eraseSDCard() {
    }

    public long getFileList(GetFileList request) {
        return ++mLastRequestId;
    }

    public long getFileInfoList() {
        return ++mLastRequestId;
    }

    public long deleteFileList(DeleteFiles request) {
        return ++mLastRequestId;
    }

    public long getFileExtra(GetFileExtra request) {
        return ++mLastRequestId;
    }

    public long setFileExtra(SetFileExtra request) {
        return ++mLastRequestId;
    }

    public void setSurface(Object surface) {
    }

    public void setSurface(Object surface, Object secondSurface) {
    }

    public OneLatestIDR getLatestIDRFrame() {
        return null;
    }

    public float[] getCurrentGyroMatrix() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }
}
