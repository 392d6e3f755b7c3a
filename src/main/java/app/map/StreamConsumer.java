/*
 * Callback contract for reading a byte stream.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;

public interface StreamConsumer {
	void consume(InputStream byteStream) throws IOException;
}
