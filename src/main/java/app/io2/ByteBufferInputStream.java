package app.io2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads straight from the given buffer and moves its position. The buffer's limit marks the end of
 * the stream.
 */
public final class ByteBufferInputStream extends InputStream {
    public final ByteBuffer buffer;
    // -1 while no mark has been set
    public int markPosition = -1;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Masking maps bytes to 0..255, so byte 0xFF returns 255 rather than -1, which would mean
        // end of stream.
        return buffer.get() & 0xFF;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is optional, it's a hint about how many bytes the caller may attempt to read
        // before calling reset again. This implementation always succeeds at resetting so we don't
        // need to pay attention to the readLimit.
        markPosition = buffer.position();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (!this.buffer.hasRemaining()) {
            return -1;
        }
        // Short reads are allowed: with 10 bytes left and length 64, only 10 bytes are copied and
        // 10 is returned.
        int amountToRead = Math.min(length, this.buffer.remaining());
        this.buffer.get(buffer, offset, amountToRead);
        return amountToRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markPosition == -1) {
            throw new IOException("Cannot reset to unset mark position");
        }
        // The mark stays set, so reset can be repeated any number of times.
        buffer.position(markPosition);
    }

    @Override
    public long skip(long byteCount) {
        if (!buffer.hasRemaining()) {
            return -1;
        } else {
            long bytesSkipped = Math.min(byteCount, buffer.remaining());
            // The sum fits in an int because bytesSkipped never exceeds remaining().
            buffer.position((int) (buffer.position() + bytesSkipped));
            return bytesSkipped;
        }
    }
}
