/*
 * Holds process-wide state. onCreate stores the instance for getInstance, and the setters keep the
 * SLR camera's device record, its remote API client, its event observer and the names of its
 * supported API methods. getInstance returns null until the framework has called onCreate.
 */
package com.telveza.vrhouse.capture;

import android.app.Application;

import com.telveza.vrhouse.capture.slr.sony.ServerDevice;
import com.telveza.vrhouse.capture.slr.sony.SimpleCameraEventObserver;
import com.telveza.vrhouse.capture.slr.sony.SimpleRemoteApi;

import java.util.Set;

/**
 * The capture library's Application: gives the library's static helpers an app-wide context.
 */
public class VRCaptureApplication extends Application {
    /**
     * Set in onCreate; the process has one Application object.
     */
    private static VRCaptureApplication instance;

    // The SLR camera in use, shared by the screens that talk to it.
    private ServerDevice mTargetServerDevice;
    private SimpleRemoteApi mRemoteApi;
    private SimpleCameraEventObserver mEventObserver;
    private Set<String> mSupportedApiSet;

    public static VRCaptureApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void setTargetServerDevice(ServerDevice device) {
        mTargetServerDevice = device;
    }

    public ServerDevice getTargetServerDevice() {
        return mTargetServerDevice;
    }

    public void setRemoteApi(SimpleRemoteApi remoteApi) {
        mRemoteApi = remoteApi;
    }

    public void setCameraEventObserver(SimpleCameraEventObserver observer) {
        mEventObserver = observer;
    }

    /**
     * The names of the API methods the camera supports.
     */
    public void setSupportedApiList(Set<String> apiList) {
        // Stored as given; this class makes no copy.
        mSupportedApiSet = apiList;
    }
}
