package app.io2;

import androidx.annotation.NonNull;

/* Left out of the build: library-internal stream type (see README, "Left out of the build").
import app.source.StreamSource;
*/

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * The mode is fixed by the constructor. Mode 0 enforces the mark's read limit. Mode 1 only records
 * the result of the last read.
 */
public final class RecyclableBufferedInputStream extends FilterInputStream {

    // 0: reads are limited by the mark limit, 1: the result of the last read is recorded
    public final int mode;

    public RecyclableBufferedInputStream(@NonNull ExceptionCatchingInputStream in) {
        super(in);
        this.mode = 0;
        // Integer.MIN_VALUE means no mark is set, so reads stay unlimited until mark() is called.
        remaining = Integer.MIN_VALUE;
    }

    public RecyclableBufferedInputStream(@NonNull java.io.InputStream in) {
        super(in);
        this.mode = 1;
        // Starting at 0 makes available() report Integer.MAX_VALUE until a read returns -1.
        remaining = 0;
    }

    /**
     * In mode 0 the number of bytes left before the mark limit is reached, or {@link Integer#MIN_VALUE}
     * while no mark is set; in mode 1 the result of the last read.
     */
    public int remaining;

    @Override
    public int available() throws IOException {
        return switch (mode) {
            // Example: after mark(100) and 30 bytes read, remaining is 70. With 500 available
            // underneath, this returns 70.
            case 0 -> remaining == Integer.MIN_VALUE ? super.available() : Math.min(remaining, super.available());
            // Mode 1 gives a flag rather than a count: Integer.MAX_VALUE unless the last read
            // returned -1, then 0.
            default -> remaining > -1 ? Integer.MAX_VALUE : 0;
        };
    }

    private synchronized void setMark(int readlimit) {
        super.mark(readlimit);
        remaining = readlimit;
    }

    @Override
    public void mark(int readlimit) {
        switch (mode) {
            case 0 -> setMark(readlimit);
            default -> super.mark(readlimit);
        }
    }

    private synchronized void resetToMark() throws IOException {
        super.reset();
        // The limit is dropped after reset, so reads are unlimited until the next mark.
        remaining = Integer.MIN_VALUE;
    }

    @Override
    public void reset() throws IOException {
        switch (mode) {
            case 0 -> resetToMark();
            default -> super.reset();
        }
    }

    /**
     * Limits a request to the bytes left before the mark limit; -1 when none are left.
     */
    public long limitRequest(long byteCount) {
        // A return of -1 means the limit is used up. read then reports end of stream, and skip
        // reports 0.
        if (remaining == 0) return -1;
        if (remaining != Integer.MIN_VALUE && byteCount > remaining) return remaining;
        return byteCount;
    }

    public void consume(long byteCount) {
        // A -1 end-of-stream result is not subtracted, because that would raise remaining.
        if (remaining != Integer.MIN_VALUE && byteCount != -1) {
            remaining -= byteCount;
        }
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return switch (mode) {
            // The stored result feeds available(): once it is -1, available() reports 0.
            case 1 -> (remaining = super.read(buffer));
            default -> super.read(buffer);
        };
    }

    @Override
    public int read() throws IOException {
        return switch (mode) {
            case 0 -> {
                int value;
                if (limitRequest(1) == -1) {
                    value = -1;
                } else {
                    value = super.read();
                    consume(1);
                }
                yield value;
            }
            default -> (remaining = super.read());
        };
    }


    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return switch (mode) {
            case 1 -> (remaining = super.read(buffer, byteOffset, byteCount));
            default -> {
                int bytes;
                // The cast cannot overflow: the result is the int byteCount, the int remaining, or
                // -1.
                byteCount = (int) limitRequest(byteCount);
                if (byteCount == -1) {
                    bytes = -1;
                } else {
                    bytes = super.read(buffer, byteOffset, byteCount);
                    consume(bytes);
                }
                yield bytes;
            }
        };
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return switch (mode) {
            case 0 -> {
                long skipped;
                byteCount = limitRequest(byteCount);
                if (byteCount == -1) {
                    skipped = 0;
                } else {
                    skipped = super.skip(byteCount);
                    consume(skipped);
                }
                yield skipped;
            }
            default -> super.skip(byteCount);
        };
    }
}
