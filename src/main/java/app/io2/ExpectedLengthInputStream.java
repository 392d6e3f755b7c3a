/*
 * Counts the bytes that pass through a filtered stream and throws an IOException, instead of
 * returning -1, when the underlying stream ends before expectedLength bytes have arrived. Both
 * read methods feed their result into onBytesRead, which either adds the count or checks the total
 * against the expected length.
 */
package app.io2;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ExpectedLengthInputStream extends FilterInputStream {
    public final long expectedLength;
    public int bytesRead;

    public ExpectedLengthInputStream(@NonNull InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        // A returned byte counts as 1; end of stream passes -1 so that the length check runs.
        onBytesRead(value >= 0 ? 1 : -1);
        return value;
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        // Goes through the three-argument read so each byte is counted exactly once.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);
        onBytesRead(read);
        return read;
    }

    public void onBytesRead(int read) throws IOException {
        if (read < 0) {
            // Example: expected 100, 60 read so far, then -1 arrives: 100 - 60 = 40 > 0, so the
            // read throws.
            if (expectedLength - bytesRead > 0) {
                throw new IOException("Failed to read all expected data"
                                + ", expected: " + expectedLength
                                + ", but read: " + bytesRead);
            }
        } else {
            bytesRead += read;
        }
    }

    @Override
    public synchronized int available() throws IOException {
        // Returns the larger of the bytes still expected and the underlying stream's estimate,
        // narrowed to int.
        return (int) Math.max(expectedLength - bytesRead, in.available());
    }
}
