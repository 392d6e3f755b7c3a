package app.route;

// Stream consumer that saves a compressed download and unpacks it to a file.

import app.map.StreamConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stream consumer of a compressed download: saves the answer to the compressed file, unpacks it
 * into the destination file and reports through status: status[0] = 1 on success (0 otherwise),
 * status[1] = the unpacked size in bytes. Kinds 0 (POI categories) and 1 (traffic points) do the
 * same work.
 */
public final class DownloadTask implements StreamConsumer {
    public final File compressedFile;
    public final File destinationFile;
    public final long[] status;
    public final int kind;

    public DownloadTask(File compressedFile, File destinationFile, long[] status, int kind) {
        this.compressedFile = compressedFile;
        this.destinationFile = destinationFile;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void consume(InputStream inputStream) throws IOException {
        // Reset first, so a thrown IOException leaves status[0] at 0 for the caller.
        status[0] = 0;
        status[1] = 0;
        // The whole answer is on disk before unpacking starts; copy closes the file.
        copy(inputStream, new FileOutputStream(compressedFile));
        // An answer that is not gzip throws a ZipException, an IOException, leaving status[0] at
        // 0.
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(compressedFile), 65536))) {
            // status[1] counts the unpacked bytes, not the compressed ones.
            status[1] = copy(in, new FileOutputStream(destinationFile));
        }
        // Reached only when both copies finished.
        status[0] = 1;
    }

    /** Copies the stream into the output, which it closes; returns the byte count. */
    private static long copy(InputStream in, OutputStream fileOut) throws IOException {
        long count = 0;
        // try-with-resources flushes and closes fileOut even when read or write throws.
        try (OutputStream out = new BufferedOutputStream(fileOut, 65536)) {
            byte[] buffer = new byte[65536];
            // read returns -1 at the end of the stream; n can be less than the buffer size.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                count += n;
            }
        }
        return count;
    }
}
