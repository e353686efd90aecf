// Stand-in for the camera maker's SDK: ExportManager, the panorama exporter. enqueue writes the request's input, scaled to the requested size, as a JPEG at the output path on a worker thread, then calls the listener on the handler.
package com.arashivision.insta360.export.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ExportManager {
    public static final int ERROR_INPUT = -1;
    public static final int ERROR_OUTPUT = -2;

    private final Handler mHandler;
    private final AtomicInteger mLastTaskId = new AtomicInteger();
    private final Set<String> mCancelled = ConcurrentHashMap.newKeySet();

    public ExportManager(Context context, Handler handler) {
        mHandler = handler;
    }

    public void register() {
    }

    public String enqueue(Request request, OnExportListener listener) {
        String taskId = "export-" + mLastTaskId.incrementAndGet();
        new Thread(() -> {
            int error = export(request);
            mHandler.post(() -> {
                if (mCancelled.remove(taskId)) {
                    listener.onCancel(taskId);
                } else if (error != 0) {
                    listener.onError(taskId, error);
                } else {
                    listener.onProgress(taskId, 100);
                    listener.onComplete(taskId);
                }
            });
        }, "Export").start();
        return taskId;
    }

    private static int export(Request request) {
        Bitmap source = request.mInput == null ? null : BitmapFactory.decodeFile(request.mInput);
        if (source == null) {
            return ERROR_INPUT;
        }
        Bitmap target = Bitmap.createScaledBitmap(source, request.mWidth, request.mHeight, true);
        try (OutputStream out = new FileOutputStream(new File(request.mOutput))) {
            target.compress(Bitmap.CompressFormat.JPEG, request.mQuality, out);
            return 0;
        } catch (IOException e) {
            return ERROR_OUTPUT;
        } finally {
            source.recycle();
        }
    }

    public void cancel(String taskId) {
        mCancelled.add(taskId);
    }
}
