/*
 * Wraps a file source so that each way the stream can end triggers one follow-up action. End of
 * stream closes the secondary buffer, and a read failure or an early close calls the releaser.
 * Bytes that pass through read are also copied into the buffer. The closed flag is shared by read
 * and close, so only the first of these paths acts on it and the others skip it.
 */
package app.io;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import request.Releaser;
import stream.Buffer;
import stream.FileSource;
import stream.RefreshRunnable;
import stream.Source;
import stream.Timeout;
import util.Util;

public final class GuardedSource implements Source, AutoCloseable {
  /**
   * Once true, neither the releaser nor the buffer is touched again by read or close.
   */
  public boolean closed;
  public final FileSource source;
  public final Releaser releaser;
  public final RefreshRunnable buffer;

  public GuardedSource(FileSource source, Releaser releaser, RefreshRunnable buffer) {
    this.source = source;
    this.releaser = releaser;
    this.buffer = buffer;
  }

  @Override
  public Timeout getTimeout() {
    return source.timeout();
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      TimeUnit unit = TimeUnit.MILLISECONDS;
      boolean discarded = false;
      try {
        // Passes this object rather than the raw source, so any bytes drained here still flow
        // through read and reach the buffer. A failure while draining counts as not drained.
        discarded = Util.skipAll(this, 100);
      } catch (IOException ignored) {}
      // release only when the remaining data could not be drained in time
      if (!discarded) {
        closed = true;
        releaser.release();
      }
    }
    // The underlying source is closed on every call, even when closed was already true.
    source.close();
  }

  @Override
  public long read(Buffer sink, long limit) throws IOException {
    long bytesRead;
    try {
      // Reads at most limit bytes per call.
      bytesRead = source.read(sink, limit);
    } catch (IOException e) {
      if (!closed) {
        closed = true;
        releaser.release();
      }
      throw e;
    }
    if (bytesRead == -1L) {
      if (!closed) {
        closed = true;
        buffer.close();
      }
      return -1L;
    }
    // copy the freshly read bytes into the secondary buffer
    sink.copyTo(buffer.buffer, sink.size - bytesRead, bytesRead);
    buffer.emitCompleteSegments();
    return bytesRead;
  }
}
