/*
 * Wraps a delegate InputStream so that read and skip failures do not throw. Each read variant
 * stores the caught IOException in exception and returns -1, which looks like end of stream, and
 * skip stores it and returns 0. Callers must check exception after reading to tell a real end from
 * a failure. available, close, mark and reset pass straight through and still throw. delegate must
 * be assigned before any call.
 */
package app.io2;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

public final class ExceptionCatchingInputStream extends InputStream {
    /**
     * Shared by every thread; release adds to it while holding the deque's own lock, and
     * ArrayDeque is not thread-safe, so code taking from it needs the same lock.
     */
    public static final ArrayDeque<ExceptionCatchingInputStream> wrapperPool = new ArrayDeque<>(0);

    public InputStream delegate;
    /**
     * Holds the latest read or skip failure; later successful reads leave it in place, and only
     * release clears it.
     */
    public IOException exception;

    @Override
    public int read(@NonNull byte[] buffer) {
        try {
            return delegate.read(buffer);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int size) {
        try {
            return delegate.read(buffer, offset, size);
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public int read() {
        try {
            return delegate.read();
        } catch (IOException e) {
            exception = e;
            return -1;
        }
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public long skip(long byteCount) {
        try {
            return delegate.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            // Reporting 0 bytes skipped keeps the failure result inside skip's normal non-negative
            // range.
            return 0L;
        }
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        delegate.reset();
    }

    /** Clears this wrapper and returns it to the shared pool. */
    public void release() {
        exception = null;
        delegate = null;
        synchronized (wrapperPool) {
            wrapperPool.offer(this);
        }
    }
}
