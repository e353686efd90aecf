package com.telveza.vrhouse.capture.slr.sony;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the camera's live view: reads the stream's packets on its own thread and draws each JPEG
 * frame, scaled to fit, on the surface. A packet is an 8-byte common header (0xFF, payload type,
 * 2-byte sequence number, 4-byte time stamp), a 128-byte payload header (start code
 * 0x24 0x35 0x68 0x79, 3-byte data size, 1-byte padding size, reserved bytes), the data and the
 * padding. Payload type 0x01 carries a JPEG frame; other payloads are skipped.
 */
public class SimpleStreamSurfaceView extends SurfaceView {
    private static final String TAG = "SimpleStreamSurfaceView";

    private static final int COMMON_HEADER_SIZE = 8;
    private static final int PAYLOAD_HEADER_SIZE = 128;
    private static final int PAYLOAD_TYPE_IMAGE = 0x01;

    /**
     * Told, on the stream's thread, why the stream ended while still started.
     */
    public interface StreamErrorListener {
        enum StreamErrorReason {
            IO_EXCEPTION,
            OPEN_ERROR,
        }

        void onError(StreamErrorReason reason);
    }

    private volatile boolean mWhileFetching = false;

    public SimpleStreamSurfaceView(Context context) {
        super(context);
    }

    public SimpleStreamSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleStreamSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts reading the stream at streamUrl; returns false, and starts nothing, while a stream
     * runs.
     */
    public synchronized boolean start(final String streamUrl, final StreamErrorListener listener) {
        if (streamUrl == null) {
            Log.e(TAG, "start() streamUrl is null.");
            return false;
        }
        if (mWhileFetching) {
            Log.w(TAG, "start() already starting.");
            return false;
        }
        mWhileFetching = true;
        new Thread() {
            @Override
            public void run() {
                StreamErrorListener.StreamErrorReason reason = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        reason = StreamErrorListener.StreamErrorReason.OPEN_ERROR;
                        return;
                    }
                    DataInputStream stream = new DataInputStream(connection.getInputStream());
                    Bitmap frame = null;
                    while (mWhileFetching) {
                        byte[] jpeg = readPacket(stream);
                        if (jpeg == null) {
                            continue;
                        }
                        Bitmap next = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (next != null) {
                            drawFrame(next);
                            if (frame != null) {
                                frame.recycle();
                            }
                            frame = next;
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "stream: " + e.getMessage());
                    reason = StreamErrorListener.StreamErrorReason.IO_EXCEPTION;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    boolean wasFetching = mWhileFetching;
                    mWhileFetching = false;
                    if (reason != null && wasFetching && listener != null) {
                        listener.onError(reason);
                    }
                }
            }
        }.start();
        return true;
    }

    /**
     * Ends the stream after the packet under way.
     */
    public synchronized void stop() {
        mWhileFetching = false;
    }

    public boolean isStarted() {
        return mWhileFetching;
    }

    /**
     * Reads one packet; returns its JPEG frame, or null for a payload of another type.
     */
    private static byte[] readPacket(DataInputStream stream) throws IOException {
        byte[] commonHeader = new byte[COMMON_HEADER_SIZE];
        stream.readFully(commonHeader);
        if ((commonHeader[0] & 0xff) != 0xFF) {
            throw new IOException("Unexpected start byte: " + (commonHeader[0] & 0xff));
        }
        byte[] payloadHeader = new byte[PAYLOAD_HEADER_SIZE];
        stream.readFully(payloadHeader);
        if (payloadHeader[0] != 0x24 || payloadHeader[1] != 0x35 || payloadHeader[2] != 0x68 || payloadHeader[3] != 0x79) {
            throw new IOException("Unexpected payload start code.");
        }
        int dataSize = ((payloadHeader[4] & 0xff) << 16) | ((payloadHeader[5] & 0xff) << 8) | (payloadHeader[6] & 0xff);
        int paddingSize = payloadHeader[7] & 0xff;
        byte[] data = new byte[dataSize];
        stream.readFully(data);
        stream.readFully(new byte[paddingSize]);
        return (commonHeader[1] & 0xff) == PAYLOAD_TYPE_IMAGE ? data : null;
    }

    /**
     * Draws the frame as large as fits, centred on black; does nothing while there is no surface.
     */
    private void drawFrame(Bitmap frame) {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
            int width = (int) (frame.getWidth() * scale);
            int height = (int) (frame.getHeight() * scale);
            int left = (canvas.getWidth() - width) / 2;
            int top = (canvas.getHeight() - height) / 2;
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
