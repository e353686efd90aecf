// Stand-in for the camera maker's SDK: the renderer's current source: start loads it and tells the listener.
package com.arashivision.insta360.sdk.render.source;

import com.arashivision.insta360.arutils.source.ISource;

public class SourceManager {
    private ISource mCurrentSource;
    private OnLoadSourceListener mListener;

    public void start(ISource source) {
        mCurrentSource = source;
        if (mListener != null) {
            mListener.loadSourceFinish(source);
        }
    }

    public ISource getCurrentSource() {
        return mCurrentSource;
    }

    public void setOnLoadSourceListener(OnLoadSourceListener listener) {
        mListener = listener;
    }

    public void setModelDirty() {
    }
}
