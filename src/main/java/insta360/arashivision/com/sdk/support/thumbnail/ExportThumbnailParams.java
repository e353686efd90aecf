/*
 * Pairs one thumbnail export request with the callback to notify when it ends; ThumbnailGenerator
 * queues these in its task list and finds entries by mExportParams.mTargetPath.
 */
package insta360.arashivision.com.sdk.support.thumbnail;

import insta360.arashivision.com.sdk.support.export.ExportParams;

/**
 * Description: 导出缩略图参数
 **/
public class ExportThumbnailParams {
    /**
     * May be null, in which case ThumbnailGenerator removes the entry without firing any result
     * callback.
     */
    public ThumbnailGenerator.IGenerateThumbnailCallback mGenerateThumbnailCallback;

    public ExportParams mExportParams;

    public ExportThumbnailParams(ExportParams exportParams,
            ThumbnailGenerator.IGenerateThumbnailCallback generateThumbnailCallback) {
        mExportParams = exportParams;
        mGenerateThumbnailCallback = generateThumbnailCallback;
    }

    @Override
    public String toString() {
        return "ExportThumbnailParams{"
                + "mExportParams=" + mExportParams
                + ", mGenerateThumbnailCallback=" + mGenerateThumbnailCallback
                + '}';
    }
}
