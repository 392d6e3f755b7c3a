/*
 * The outer reader decodes the file as UTF-8 and pulls its bytes through a private Counter filter
 * wrapped around the file stream, so the bytes the decoder reads pass through Counter's read
 * methods. Counter keeps a running byte total and turns it into a whole percentage of the expected
 * size. It broadcasts locally only when that percentage changes. Nothing is broadcast when the
 * expected size is zero or negative or no category is given.
 */
package route;

// Reader over a POI category file being imported that broadcasts the import progress.

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ProgressInputStream extends InputStreamReader {

	public ProgressInputStream(Context context, FileInputStream in, Integer category, long total) {
		// Counter keeps the application context for its broadcasts, not the context passed in.
		super(new Counter(context.getApplicationContext(), in, category, total), StandardCharsets.UTF_8);
	}

	/** Counts the bytes read from the file and broadcasts the progress. */
	private static final class Counter extends FilterInputStream {
		private final Context context;
		private final Integer category;
		private final long total;
		private long read;
		/**
		 * -1 matches no real percentage, so the first computed value, even 0, is always broadcast.
		 */
		private int lastPercent = -1;

		Counter(Context context, InputStream in, Integer category, long total) {
			super(in);
			this.context = context;
			this.category = category;
			this.total = total;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				advance(1);
			}
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			int n = super.read(buffer, offset, count);
			// -1 at end of stream and 0 for an empty request add nothing to the count.
			if (n > 0) {
				advance(n);
			}
			return n;
		}

		private void advance(long n) {
			read += n;
			// A zero total would divide by zero below; the byte count still advances in that case.
			if (total <= 0 || category == null) {
				return;
			}
			// 100 is left to the caller, which sends it once the import is stored.
			int percent = (int) Math.min(99L, read * 100L / total);
			// For a total of 2048, reading 512 bytes gives 25, and 20 more give 53200 / 2048 = 25
			// again, so only the first read broadcasts.
			if (percent != lastPercent) {
				lastPercent = percent;
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service")
								.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update", category.intValue())
								.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update_progress", percent));
			}
		}
	}
}
