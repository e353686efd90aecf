package com.telveza.vrhouse.capture.slr.sony;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the SLR camera's live view. The stream at the URL the camera gives is a run of frames,
 * each a 4-byte big-endian length and then that many bytes of JPEG, until the camera closes it.
 * A reader thread decodes each frame and draws it fitted into the surface.
 */
public class SimpleStreamSurfaceView extends SurfaceView {
    private static final String TAG = "SimpleStreamSurfaceView";
    private static final int TIMEOUT_MS = 5000;

    public interface StreamErrorListener {
        enum StreamErrorReason {
            /** The stream could not be opened. */
            CANNOT_CONNECT,
            /** The stream ended or broke while it was still wanted. */
            STREAM_ENDED
        }

        void onError(StreamErrorReason reason);
    }

    private Thread mReader;
    private HttpURLConnection mConnection;

    public SimpleStreamSurfaceView(Context context) {
        super(context);
    }

    public SimpleStreamSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleStreamSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public synchronized boolean isStarted() {
        return mReader != null;
    }

    /**
     * Starts reading the stream at url. Returns false, doing nothing, while a stream is read.
     * The listener hears of a failure on the reader thread; stop() ends the stream silently.
     */
    public synchronized boolean start(final String url, final StreamErrorListener listener) {
        if (mReader != null) {
            return false;
        }
        mReader = new Thread("LiveView") {
            @Override
            public void run() {
                StreamErrorListener.StreamErrorReason failure = read(this, url);
                synchronized (SimpleStreamSurfaceView.this) {
                    if (mReader != this) {
                        return;
                    }
                    mReader = null;
                    mConnection = null;
                }
                Log.w(TAG, "live view " + url + ": " + failure);
                if (listener != null) {
                    listener.onError(failure);
                }
            }
        };
        mReader.start();
        return true;
    }

    public void stop() {
        HttpURLConnection connection;
        synchronized (this) {
            connection = mConnection;
            mReader = null;
            mConnection = null;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private synchronized boolean isReader(Thread thread) {
        return mReader == thread;
    }

    /** Reads and draws frames until the stream ends or another reader takes over. */
    private StreamErrorListener.StreamErrorReason read(Thread self, String url) {
        DataInputStream in;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            synchronized (this) {
                if (mReader != self) {
                    return null;
                }
                mConnection = connection;
            }
            in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
        } catch (IOException e) {
            return StreamErrorListener.StreamErrorReason.CANNOT_CONNECT;
        }
        try {
            while (isReader(self)) {
                byte[] jpeg = new byte[in.readInt()];
                in.readFully(jpeg);
                draw(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            }
        } catch (IOException | NegativeArraySizeException e) {
            Log.d(TAG, "live view stream: " + e);
        }
        return StreamErrorListener.StreamErrorReason.STREAM_ENDED;
    }

    private void draw(Bitmap frame) {
        if (frame == null) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // No canvas while the surface is not there (hidden or not laid out): the frame is dropped.
        if (canvas != null) {
            try {
                float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
                int w = (int) (frame.getWidth() * scale);
                int h = (int) (frame.getHeight() * scale);
                int left = (canvas.getWidth() - w) / 2;
                int top = (canvas.getHeight() - h) / 2;
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
        frame.recycle();
    }
}
