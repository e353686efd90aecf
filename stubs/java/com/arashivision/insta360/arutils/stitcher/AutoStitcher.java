// Stand-in for the camera maker's SDK: AutoStitcher, the lens offset optimizer (none here: it answers the offset it was given).
package com.arashivision.insta360.arutils.stitcher;

import android.content.Context;

import com.arashivision.insta360.arutils.vo.LENSTYPE;

public class AutoStitcher {
    private String mOffset;

    public void start(Context context, Callback callback) {
        callback.onResult(mOffset, 0, 0);
    }

    public interface Callback {
        void onError(String error);

        void onResult(String offset, double matcherTime, float precision);
    }

    public static class Builder {
        private final AutoStitcher mStitcher = new AutoStitcher();

        public Builder setOffset(String offset) {
            mStitcher.mOffset = offset;
            return this;
        }

        public Builder setVersion(int version) {
            return this;
        }

        public Builder setLensType(LENSTYPE lensType) {
            return this;
        }

        public Builder addImage(String path) {
            return this;
        }

        public AutoStitcher build() {
            return mStitcher;
        }
    }
}
