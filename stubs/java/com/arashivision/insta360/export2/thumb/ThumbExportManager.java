// Stand-in for the camera maker's SDK: ThumbExportManager, the video thumbnail exporter's callbacks.
package com.arashivision.insta360.export2.thumb;

import com.arashivision.insta360.export2.RenderExportError;

public class ThumbExportManager {
    public interface RenderExportCallback {
        void onComplete(int taskId, String outputFilePath);

        void onCanceled(int taskId);

        void onError(int taskId, RenderExportError error);
    }
}
