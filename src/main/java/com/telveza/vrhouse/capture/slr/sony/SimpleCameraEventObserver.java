/*
 * Polls the camera's state and reports what changes. start launches a poller thread that calls
 * getEvent without waiting, compares the text of each known entry with the last one seen, and
 * posts changes to the main thread, where tell maps them onto the listener. The thread stored in
 * mPoller acts as the stop signal: release clears it, the thread stops at its next check, and a
 * later start makes a new thread with fresh last values. mActive gates start, so after release
 * only activate allows polling again. The observer's monitor guards mPoller, mActive and
 * mLastValues.
 */
package com.telveza.vrhouse.capture.slr.sony;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the SLR camera by calling getEvent twice a second on a thread of its own. The result
 * of getEvent is an array of entries that name their kind in "type", null where the camera reports
 * nothing. Of the kinds the ChangeListener hears, the observer reads availableApiList ("names"),
 * cameraStatus ("cameraStatus"), liveviewStatus ("liveviewStatus") and shootMode
 * ("currentShootMode"), not the zoom position or storage id; an entry whose value differs from the
 * last one seen of its kind goes to the ChangeListener on the main thread. release() stops the
 * watching, and start() does nothing after it until activate().
 */
public class SimpleCameraEventObserver {
    private static final String TAG = "SimpleCameraEventObserver";
    /**
     * The pause between getEvent calls; with quick replies this gives about two polls a second,
     * and a slow reply stretches the interval.
     */
    private static final long POLL_MS = 500;
    /** The key of the value in an entry of each kind read. */
    private static final Map<String, String> VALUE_KEYS = new HashMap<>();

    static {
        VALUE_KEYS.put("availableApiList", "names");
        VALUE_KEYS.put("cameraStatus", "cameraStatus");
        VALUE_KEYS.put("liveviewStatus", "liveviewStatus");
        VALUE_KEYS.put("shootMode", "currentShootMode");
    }

    public interface ChangeListener {
        void onApiListModified(List<String> apis);

        void onCameraStatusChanged(String status);

        void onLiveviewStatusChanged(boolean status);

        void onShootModeChanged(String shootMode);

        void onZoomPositionChanged(int zoomPosition);

        void onStorageIdChanged(String storageId);
    }

    /**
     * A ChangeListener that ignores every change: override the ones wanted.
     */
    public static abstract class ChangeListenerTmpl implements ChangeListener {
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

    private final Handler mMainHandler;
    private final SimpleRemoteApi mRemoteApi;
    /**
     * volatile because it can be set from any thread and is read on the main thread in tell.
     */
    private volatile ChangeListener mListener;
    /**
     * Written by the poller thread and read by any caller of getLiveviewStatus.
     */
    private volatile boolean mLiveviewOn;
    /**
     * The text of the last value seen for each kind. It is cleared for each new poller, so the
     * first reply after start reports every kind present.
     */
    private final Map<String, String> mLastValues = new HashMap<>();
    /**
     * True from construction, so start works without a call to activate.
     */
    private boolean mActive = true;
    private Thread mPoller;

    public SimpleCameraEventObserver(Context context, SimpleRemoteApi remoteApi) {
        // A Handler on the main looper, so listener calls always run on the main thread.
        mMainHandler = new Handler(context.getMainLooper());
        mRemoteApi = remoteApi;
    }

    public void setEventChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    /**
     * Whether the camera last said its live view is on.
     */
    public boolean getLiveviewStatus() {
        return mLiveviewOn;
    }

    /**
     * Starts watching; true when watching afterwards, false after release() without activate().
     */
    public synchronized boolean start() {
        if (!mActive) {
            return false;
        }
        // A second start while a poller runs does nothing and still returns true.
        if (mPoller == null) {
            mLastValues.clear();
            mPoller = new Thread("CameraEvents") {
                @Override
                public void run() {
                    poll(this);
                }
            };
            mPoller.start();
        }
        return true;
    }

    public synchronized void release() {
        mActive = false;
        // Only drops the reference; the thread is not interrupted, so it may finish its current
        // getEvent and sleep before it sees it is no longer the poller, and changes it already
        // posted still reach the listener.
        mPoller = null;
    }

    public synchronized void activate() {
        mActive = true;
    }

    private synchronized boolean isPoller(Thread thread) {
        return mPoller == thread;
    }

    private void poll(Thread self) {
        // Checked each round under the lock; report checks the same condition before recording a
        // value, so a replaced thread reports nothing more.
        while (isPoller(self)) {
            try {
                JSONObject reply = mRemoteApi.getEvent(false);
                // Error replies are skipped without logging, and polling continues.
                if (!SimpleRemoteApi.isErrorReply(reply)) {
                    report(self, reply.getJSONArray("result"));
                }
            } catch (IOException | JSONException e) {
                // I/O and JSON failures are logged and the loop goes on; only an interrupt or a
                // replaced poller ends it.
                Log.w(TAG, "getEvent failed: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void report(Thread self, JSONArray entries) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            // Entries the camera left null (kinds with nothing to report) are not objects and are
            // skipped.
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            final String type = entry.optString("type");
            if (!VALUE_KEYS.containsKey(type)) {
                continue;
            }
            // get throws JSONException if the key is missing; that ends this reply's loop, poll
            // logs it, and the remaining entries wait for the next reply.
            final Object value = entry.get(VALUE_KEYS.get(type));
            synchronized (this) {
                // Map.put returns the previous value, so one call both records and compares. For
                // example, liveviewStatus true followed by true again compares "true" with "true"
                // and is skipped, while a switch to false is reported.
                if (!isPoller(self) || value.toString().equals(mLastValues.put(type, value.toString()))) {
                    continue;
                }
            }
            if ("liveviewStatus".equals(type)) {
                // Set here on the poller thread rather than in tell, so getLiveviewStatus reflects
                // the change before the main thread runs the posted call.
                mLiveviewOn = Boolean.TRUE.equals(value);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tell(type, value);
                }
            });
        }
    }

    private void tell(String type, Object value) {
        // Read once so a concurrent setEventChangeListener cannot switch listeners during one
        // dispatch. With no listener the change is dropped, but it still counts as seen.
        ChangeListener listener = mListener;
        if (listener == null) {
            return;
        }
        switch (type) {
            case "availableApiList":
                List<String> apis = new ArrayList<>();
                // For availableApiList the value is the "names" JSONArray, and optString turns
                // each item into text.
                JSONArray names = (JSONArray) value;
                for (int i = 0; i < names.length(); i++) {
                    apis.add(names.optString(i));
                }
                listener.onApiListModified(apis);
                break;
            case "cameraStatus":
                listener.onCameraStatusChanged(value.toString());
                break;
            case "liveviewStatus":
                // Anything other than a JSON true, including the string "true", counts as off.
                listener.onLiveviewStatusChanged(Boolean.TRUE.equals(value));
                break;
            case "shootMode":
                listener.onShootModeChanged(value.toString());
                break;
            // Zoom and storage kinds never arrive here, because VALUE_KEYS has no entry for them.
            default:
                break;
        }
    }
}
