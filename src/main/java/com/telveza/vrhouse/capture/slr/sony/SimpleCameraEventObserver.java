package com.telveza.vrhouse.capture.slr.sony;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls the camera's getEvent on its own thread (long polling after the first call) and tells the
 * listener, on the UI thread, of each value that changed. release() ends it until activate().
 */
public class SimpleCameraEventObserver {
    private static final String TAG = "SimpleCameraEventObserver";

    /**
     * Camera state changes, each called on the UI thread.
     */
    public interface ChangeListener {
        void onApiListModified(List<String> apis);

        void onCameraStatusChanged(String status);

        void onLiveviewStatusChanged(boolean status);

        void onShootModeChanged(String shootMode);

        void onZoomPositionChanged(int zoomPosition);

        void onStorageIdChanged(String storageId);
    }

    /**
     * A ChangeListener that ignores every change; override the ones wanted.
     */
    public abstract static class ChangeListenerTmpl implements ChangeListener {
        @Override
        public void onApiListModified(List<String> apis) {
        }

        @Override
        public void onCameraStatusChanged(String status) {
        }

        @Override
        public void onLiveviewStatusChanged(boolean status) {
        }

        @Override
        public void onShootModeChanged(String shootMode) {
        }

        @Override
        public void onZoomPositionChanged(int zoomPosition) {
        }

        @Override
        public void onStorageIdChanged(String storageId) {
        }
    }

    private final Handler mUIHandler;
    private final SimpleRemoteApi mRemoteApi;
    private volatile ChangeListener mListener;
    private volatile boolean mWhileEventMonitoring = false;
    private boolean mIsActive = true;

    // The last values the camera reported.
    private List<String> mAvailableApis;
    private String mCameraStatus;
    private boolean mLiveviewStatus;
    private String mShootMode;
    private int mZoomPosition = -1;
    private String mStorageId;

    public SimpleCameraEventObserver(Context context, SimpleRemoteApi apiClient) {
        mUIHandler = new Handler(context.getMainLooper());
        mRemoteApi = apiClient;
    }

    /**
     * Starts polling; returns false, and starts nothing, while it runs or after release().
     */
    public synchronized boolean start() {
        if (!mIsActive) {
            Log.w(TAG, "start() observer is not active.");
            return false;
        }
        if (mWhileEventMonitoring) {
            Log.w(TAG, "start() already starting.");
            return false;
        }
        mWhileEventMonitoring = true;
        new Thread() {
            @Override
            public void run() {
                boolean firstCall = true;
                while (mWhileEventMonitoring) {
                    try {
                        JSONObject replyJson = mRemoteApi.getEvent(!firstCall);
                        if (SimpleRemoteApi.isErrorReply(replyJson)) {
                            Log.w(TAG, "getEvent error: " + replyJson.opt("error"));
                            break;
                        }
                        firstCall = false;
                        JSONArray results = replyJson.getJSONArray("result");
                        for (int i = 0; i < results.length(); i++) {
                            Object entry = results.get(i);
                            if (entry instanceof JSONObject) {
                                readEvent((JSONObject) entry);
                            } else if (entry instanceof JSONArray && ((JSONArray) entry).optJSONObject(0) != null) {
                                readEvent(((JSONArray) entry).getJSONObject(0));
                            }
                        }
                    } catch (IOException | JSONException e) {
                        Log.w(TAG, "getEvent: " + e.getMessage());
                        break;
                    }
                }
                mWhileEventMonitoring = false;
            }
        }.start();
        return true;
    }

    /**
     * Stops polling after the reply under way.
     */
    public synchronized void stop() {
        mWhileEventMonitoring = false;
    }

    /**
     * Stops polling, drops the listener and refuses start() until activate().
     */
    public synchronized void release() {
        stop();
        mListener = null;
        mIsActive = false;
    }

    /**
     * Allows start() again after release().
     */
    public synchronized void activate() {
        mIsActive = true;
    }

    public void setEventChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    public boolean getLiveviewStatus() {
        return mLiveviewStatus;
    }

    private void readEvent(JSONObject event) throws JSONException {
        switch (event.optString("type")) {
            case "availableApiList": {
                JSONArray names = event.getJSONArray("names");
                final List<String> apis = new ArrayList<>();
                for (int i = 0; i < names.length(); i++) {
                    apis.add(names.getString(i));
                }
                if (!apis.equals(mAvailableApis)) {
                    mAvailableApis = apis;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onApiListModified(apis);
                        }
                    });
                }
                break;
            }
            case "cameraStatus": {
                final String status = event.getString("cameraStatus");
                if (!status.equals(mCameraStatus)) {
                    mCameraStatus = status;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onCameraStatusChanged(status);
                        }
                    });
                }
                break;
            }
            case "liveviewStatus": {
                final boolean status = event.getBoolean("liveviewStatus");
                if (status != mLiveviewStatus) {
                    mLiveviewStatus = status;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onLiveviewStatusChanged(status);
                        }
                    });
                }
                break;
            }
            case "shootMode": {
                final String shootMode = event.getString("currentShootMode");
                if (!shootMode.equals(mShootMode)) {
                    mShootMode = shootMode;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onShootModeChanged(shootMode);
                        }
                    });
                }
                break;
            }
            case "zoomInformation": {
                final int zoomPosition = event.getInt("zoomPosition");
                if (zoomPosition != mZoomPosition) {
                    mZoomPosition = zoomPosition;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onZoomPositionChanged(zoomPosition);
                        }
                    });
                }
                break;
            }
            case "storageInformation": {
                final String storageId = event.getString("storageID");
                if (!storageId.equals(mStorageId)) {
                    mStorageId = storageId;
                    fire(new Notice() {
                        void to(ChangeListener listener) {
                            listener.onStorageIdChanged(storageId);
                        }
                    });
                }
                break;
            }
        }
    }

    private abstract static class Notice {
        abstract void to(ChangeListener listener);
    }

    /**
     * Hands the notice to whichever listener is set when it runs on the UI thread.
     */
    private void fire(final Notice notice) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                ChangeListener listener = mListener;
                if (listener != null) {
                    notice.to(listener);
                }
            }
        });
    }
}
