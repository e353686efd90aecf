// Stand-in for the camera maker's SDK: OnExportListener, the exporter's task callbacks.
package com.arashivision.insta360.export.services;

public interface OnExportListener {
    void onComplete(String taskId);

    void onCancel(String taskId);

    void onError(String taskId, int errorCode);

    void onProgress(String taskId, int progress);

    void onFileSizeChanged(String taskId, String filePath, long fileSize);
}
