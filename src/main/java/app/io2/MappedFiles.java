package app.io2;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static helpers for mapping a file into memory and writing a buffer to a file.
 */
public abstract class MappedFiles {

    public static final int UNSET_VALUE = 0;

    private static final AtomicReference<byte[]> TEMP_BYTES = new AtomicReference<>();

    /**
     * Memory map a file for reading.
     *
     * <p><b>NOTE: This will load the entire requested file into memory.</b>
     *
     * @param file The {@link File} to open for read access.
     * @return The mapped {@link ByteBuffer} loaded into memory.
     * @throws IOException If the file is empty or too large to map, or the memory map operation fails.
     */
    @NonNull
    @AnyThread
    public static MappedByteBuffer map(@NonNull File file) throws IOException {
        RandomAccessFile raf = null;
        FileChannel channel = null;
        try {
            long fileLength = file.length();
            // FileChannel.map accepts at most Integer.MAX_VALUE bytes, so larger files are refused
            // before opening.
            if (fileLength > Integer.MAX_VALUE) throw new IOException("File too large to map into memory");
            // Zero-length files are refused too, so a returned buffer always holds at least one
            // byte.
            if (fileLength == 0L) throw new IOException("File unsuitable for memory mapping");
            raf = new RandomAccessFile(file, "r");
            channel = raf.getChannel();
            // load() pulls the pages in before returning. The mapping stays usable after the
            // channel and file are closed below.
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, fileLength).load();
        } finally {
            if (channel != null) try {
                channel.close();
            } catch (IOException ignored) {
                // close errors during cleanup are suppressed
            }
            if (raf != null) try {
                raf.close();
            } catch (IOException ignored) {
                // close errors during cleanup are suppressed
            }
        }
    }

    /**
     * Writes a {@code ByteBuffer} to a {@code File}.
     * 
     * @param buffer The {@link ByteBuffer} to write.
     * @param file The {@link File} to write to.
     * @throws IOException On I/O error.
     */
    @AnyThread
    public static void write(@NonNull ByteBuffer buffer, @NonNull File file) throws IOException {
        // Writing always starts at position 0, whatever position the caller left, and runs to the
        // buffer's limit.
        buffer.position(0);
        FileChannel channel = null;
        RandomAccessFile raf = null;
        try {
            // "rw" creates the file if it is absent and does not truncate an existing one.
            raf = new RandomAccessFile(file, "rw");
            channel = raf.getChannel();
            channel.write(buffer);
            // forces channel i/o to the storage device
            channel.force(false);
            // Closing here lets close errors on the success path reach the caller. The repeated
            // close in finally does nothing on an already closed channel.
            channel.close();
            raf.close();
        } finally {
            if (channel != null) try {
                channel.close();
            } catch (IOException ignored) {
                // close errors during cleanup are suppressed
            }
            if (raf != null) try {
                raf.close();
            } catch (IOException ignored) {
                // close errors during cleanup are suppressed
            }
        }
    }
}
