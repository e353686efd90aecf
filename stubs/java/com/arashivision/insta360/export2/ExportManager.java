// Stand-in for the camera maker's SDK: export2.ExportManager, the video exporter (video export is not done here).
package com.arashivision.insta360.export2;

public class ExportManager {
    private static final ExportManager sInstance = new ExportManager();

    public static ExportManager getInstance() {
        return sInstance;
    }

    public void cancel(int taskId) {
    }

    public interface RenderExportCallback {
        void onComplete(int taskId, String outputFilePath);

        void onCanceled(int taskId);

        void onError(int taskId, RenderExportError error);

        void onProgressChange(int taskId, double progress);

        void onFileSizeChanged(int taskId, long fileSize);
    }
}
