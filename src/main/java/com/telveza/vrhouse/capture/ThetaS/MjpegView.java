/*
 * Shows a stream of decoded frames in an ImageView. setSource stores the stream, and startPlayback
 * starts a thread that reads frames until the stream returns null, throws, or that thread is no
 * longer the current playback thread; each frame is posted to the UI thread. stopPlayback clears
 * the playback field and closes the stream. Both fields are volatile because UI calls write them
 * and the reader thread reads them.
 */
package com.telveza.vrhouse.capture.ThetaS;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows a camera's live preview: a thread of its own reads the frames of the source and shows
 * each one as it comes. stopPlayback may be called from any thread.
 */
public class MjpegView extends ImageView {
    private volatile MjpegInputStream source;
    private volatile Thread playback;

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MjpegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSource(MjpegInputStream source) {
        this.source = source;
    }

    public void startPlayback() {
        // Copied to a local so the thread keeps reading the stream it started with, even if
        // setSource or stopPlayback later changes the field.
        final MjpegInputStream in = source;
        if (in == null) {
            return;
        }
        playback = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap frame;
                    // The thread stops once playback points elsewhere, because stopPlayback nulls
                    // it and a later startPlayback replaces it, so only the newest thread keeps
                    // posting frames; a null frame also ends the loop.
                    while (playback == Thread.currentThread() && (frame = in.readMjpegFrame()) != null) {
                        final Bitmap shown = frame;
                        // setImageBitmap must run on the UI thread, so each frame is posted there;
                        // shown is a final copy that the Runnable can capture.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(shown);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.i("MjpegView", "Preview ended: " + e);
                }
            }
        }, "MjpegView");
        playback.start();
    }

    /**
     * Ends the playback thread and closes the source.
     */
    public void stopPlayback() {
        // Cleared first so the reading thread fails its loop test at its next check.
        playback = null;
        MjpegInputStream in = source;
        source = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.i("MjpegView", "Close failed: " + e);
            }
        }
    }
}
