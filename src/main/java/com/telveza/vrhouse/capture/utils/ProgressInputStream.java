/*
 * Wraps a stream and counts the bytes that actually pass through it, from reads and skips alike,
 * and tells registered listeners the new total after each step that moved at least one byte. Every
 * read path sends its count to updateProgress, which ignores end of stream and zero-length
 * results. Listeners therefore see strictly growing totals. They are called on the thread doing
 * the reading.
 */
package com.telveza.vrhouse.capture.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read so far to its listeners as the property "totalNumBytesRead".
 */
public class ProgressInputStream extends FilterInputStream {
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final long totalNumBytes;
    private volatile long totalNumBytesRead;

    public ProgressInputStream(InputStream in, long totalNumBytes) {
        super(in);
        this.totalNumBytes = totalNumBytes;
    }

    public long getTotalNumBytesRead() {
        return totalNumBytesRead;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            updateProgress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // End of stream returns -1 unchanged. FilterInputStream.read(byte[]) also lands here, so
        // single-array reads are counted too.
        return (int) updateProgress(super.read(b, off, len));
    }

    @Override
    public long skip(long n) throws IOException {
        return updateProgress(super.skip(n));
    }

    private long updateProgress(long numBytesRead) {
        if (numBytesRead > 0) {
            long oldTotalNumBytesRead = totalNumBytesRead;
            totalNumBytesRead += numBytesRead;
            propertyChangeSupport.firePropertyChange("totalNumBytesRead", oldTotalNumBytesRead, totalNumBytesRead);
        }
        return numBytesRead;
    }
}
