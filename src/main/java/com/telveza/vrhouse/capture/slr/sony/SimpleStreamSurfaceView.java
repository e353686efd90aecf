/*
 * Plays a live-view stream on a SurfaceView. start creates a reader thread that opens the HTTP
 * connection, then loops, reading packets and drawing each image frame straight onto the surface's
 * canvas. The thread stored in mReader acts as the running flag: stop clears it and disconnects
 * the connection, and a reader that finds itself replaced exits without calling the listener. The
 * view's monitor guards both mReader and mConnection.
 */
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
 * Shows the SLR camera's live view. The stream at the URL the camera gives is a run of packets
 * until the camera closes it, each: an 8-byte common header (start byte 0xFF, payload type, 2-byte
 * sequence number, 4-byte time stamp, big-endian), a 128-byte payload header (start code
 * 0x24 0x35 0x68 0x79, 3-byte data size, 1-byte padding size, the rest reserved), the data and the
 * padding. A reader thread decodes the JPEG of each live-view image packet (payload type 0x01) and
 * draws it fitted into the surface; packets of other types are skipped by their sizes.
 */
public class SimpleStreamSurfaceView extends SurfaceView {
    private static final String TAG = "SimpleStreamSurfaceView";
    /**
     * The connect and read timeout; a camera that stays silent this long mid-stream ends it as
     * STREAM_ENDED.
     */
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

    /**
     * Non-null while a stream is wanted, which is what isStarted reports.
     */
    private Thread mReader;
    /**
     * Kept so stop, running on another thread, can disconnect it; null before the connection is
     * stored and after stop.
     */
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
                // Under the lock, a reader that was stopped or replaced meanwhile leaves quietly,
                // so stop never leads to onError; otherwise it clears the state so start can run
                // again.
                synchronized (SimpleStreamSurfaceView.this) {
                    if (mReader != this) {
                        return;
                    }
                    mReader = null;
                    mConnection = null;
                }
                Log.w(TAG, "live view " + url + ": " + failure);
                if (listener != null) {
                    // Called on the reader thread, not the main thread.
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
            // Clearing mReader makes the reader's loop test fail; the disconnect happens outside
            // the lock so the lock is not held during it.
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
            // Shares the lock with stop: if stop ran during setup, this reader returns before
            // getInputStream connects; otherwise stop will find the connection here and disconnect
            // it.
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
            byte[] common = new byte[8];
            byte[] header = new byte[128];
            // Checked once per packet, so a stop between packets ends the loop after the current
            // packet.
            while (isReader(self)) {
                in.readFully(common);
                in.readFully(header);
                // The three big-endian size bytes follow the 4-byte start code; for example, 0x00
                // 0x30 0x39 gives 12345 bytes of JPEG. The masks stop bytes of 0x80 and above from
                // turning negative.
                int size = (header[4] & 0xFF) << 16 | (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
                // The buffer also takes the padding, so the next read starts at the next packet's
                // common header; only the first size bytes are decoded.
                byte[] data = new byte[size + (header[7] & 0xFF)];
                in.readFully(data);
                // Packets of other types have already been read whole above, so skipping them here
                // keeps the stream in step.
                if (common[1] == 0x01) {
                    // decodeByteArray gives null for data it cannot decode, and draw drops such
                    // frames.
                    draw(BitmapFactory.decodeByteArray(data, 0, size));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "live view stream: " + e);
        }
        // Every way out of the loop, including a replaced reader, gives STREAM_ENDED; run discards
        // it when the reader was replaced.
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
                // The smaller ratio keeps the whole frame visible. For example, a 1080×1920 canvas
                // and a 640×480 frame give min(1.6875, 4.0) = 1.6875, so the image is 1080×810 and
                // sits 555 px from the top.
                float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
                int w = (int) (frame.getWidth() * scale);
                int h = (int) (frame.getHeight() * scale);
                int left = (canvas.getWidth() - w) / 2;
                int top = (canvas.getHeight() - h) / 2;
                // Fills the bars around the fitted image, covering whatever the surface held
                // before.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
            } finally {
                // Posted even if drawing throws, so the surface is not left locked.
                holder.unlockCanvasAndPost(canvas);
            }
        }
        // The frame is not needed once it is drawn or dropped, and recycle frees its pixels
        // without waiting for garbage collection.
        frame.recycle();
    }
}
