/*
 * Splits a live preview stream into Bitmaps, one frame per readMjpegFrame call. Each call marks
 * the stream and scans to the first SOI bytes to measure the part's header. It then rewinds, reads
 * the header text for Content-Length, and reads exactly that many bytes from the SOI on. Whatever
 * follows a frame, such as the next boundary, is left in the stream and becomes part of the next
 * call's header.
 */
package com.telveza.vrhouse.capture.ThetaS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a camera's live preview: a multipart stream whose parts are JPEG frames, each announced
 * by a Content-Length header.
 */
public class MjpegInputStream extends DataInputStream {
    private static final byte[] SOI = {(byte) 0xFF, (byte) 0xD8};
    /**
     * The buffer is as big as the mark limit, so a whole header can be rewound; a header longer
     * than this makes reset fail with an IOException.
     */
    private static final int HEADER_MAX = 64 * 1024;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, HEADER_MAX));
    }

    /**
     * The next frame, or null once the stream has ended.
     */
    public Bitmap readMjpegFrame() throws IOException {
        // The mark lets the scan below be undone, so the frame is later read from its first byte.
        mark(HEADER_MAX);
        int headerLength = bytesBefore(SOI);
        if (headerLength < 0) {
            return null;
        }
        // After the rewind the header is read without the SOI bytes, which stay as the start of
        // the frame.
        reset();
        byte[] header = new byte[headerLength];
        readFully(header);
        int length = -1;
        for (String line : new String(header, "US-ASCII").split("\r?\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // "content-length:" is 15 characters, so the rest is the number. If several lines
                // match, the last one wins, and text that is not a number throws
                // NumberFormatException.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        if (length < 0) {
            throw new IOException("Preview frame without Content-Length");
        }
        byte[] frame = new byte[length];
        // readFully throws EOFException if the stream ends partway through a frame.
        readFully(frame);
        return BitmapFactory.decodeByteArray(frame, 0, length);
    }

    /**
     * Reads on until the sequence has been read; the count of bytes before it, or -1 at the end.
     */
    private int bytesBefore(byte[] sequence) throws IOException {
        int matched = 0;
        for (int count = 1; ; count++) {
            int b = read();
            if (b < 0) {
                return -1;
            }
            // A byte that breaks a partial match can start a new one. For bytes x, FF, FF, D8:
            // after x matched is 0, after the first FF it is 1, after the second FF it is still 1,
            // and after D8 it reaches 2.
            matched = (byte) b == sequence[matched] ? matched + 1 : (byte) b == sequence[0] ? 1 : 0;
            if (matched == sequence.length) {
                // In that example count is 4, so 2 is returned: the x and the first FF came before
                // the sequence.
                return count - sequence.length;
            }
        }
    }
}
