/*
 * Adapts RouteRepository.readCompressedStream to the StreamConsumer callback. consume passes the
 * incoming stream and the stored file output to it, then leaves the returned string in slot 0 of
 * the array the caller supplied, where the caller can read it afterwards.
 */
package app.route;

import app.map.StreamConsumer;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class StreamConsumerSink implements StreamConsumer {
    public final int mode;
    public final FileOutputStream output;
    public final String[] buffer;
    public final RouteRepository source;

    /**
     * The results array must have at least one element, because consume writes index 0.
     */
    public StreamConsumerSink(RouteRepository routeRepository, String[] results, FileOutputStream fileOutputStream, int mode) {
        this.mode = mode;
        this.source = routeRepository;
        this.buffer = results;
        this.output = fileOutputStream;
    }

    @Override
    public final void consume(InputStream inputStream) {
        String result;
        // Every mode value takes the same path, so mode does not change the outcome.
        switch (this.mode) {
            case 0:
                result = RouteRepository.readCompressedStream(inputStream, this.output);
                this.buffer[0] = result;
                break;
            default:
                result = RouteRepository.readCompressedStream(inputStream, this.output);
                this.buffer[0] = result;
                break;
        }
    }
}
