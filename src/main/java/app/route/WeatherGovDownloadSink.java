/*
 * Copies a downloaded stream into a target file and logs its size and duration. consume opens the
 * file through GpsUtils.openOutputStream and moves the data across in 16 KB chunks until read
 * reports no more bytes. It then closes the file and logs the name, the size in KB and the elapsed
 * seconds. Every mode value runs the same copy, and the incoming stream is not closed here.
 */
package app.route;

import android.content.UriMatcher;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import app.map.StreamConsumer;
import app.map.util.GpsUtils;

import com.albetia.route_lib.WeatherGovContentProvider;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class WeatherGovDownloadSink implements StreamConsumer {
    public final int mode;
    public final File target;

    public WeatherGovDownloadSink(File file, int mode) {
        this.mode = mode;
        this.target = file;
    }

    @Override
    public final void consume(InputStream inputStream) throws IOException {
        File file = this.target;
        switch (this.mode) {
            case 0: {
                UriMatcher uriMatcher = WeatherGovContentProvider.uriMatcher;
                // Timing uses SystemClock.elapsedRealtime, which is monotonic, so wall-clock
                // changes during the download do not skew the logged duration.
                long currentTimeMillis = SystemClock.elapsedRealtime();
                // The buffer holds 16,384 bytes, and each read is followed by one write of exactly
                // the bytes read.
                byte[] buffer = new byte[16384];
                OutputStream fileOutputStream = GpsUtils.openOutputStream(file);
                int total = 0;
                try {
                    while (true) {
                        int read = inputStream.read(buffer);
                        // read returns -1 at the end of the stream, which ends the loop.
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        total += read;
                    }
                    // The success message comes only after this close returns, so a copy whose
                    // final write or flush failed is never logged as downloaded.
                    fileOutputStream.close();
                    // For example, 3 full chunks plus 100 bytes make 49,252 bytes; taking 2,340
                    // ms, that logs as "(48.1 KB) downloaded in 2.3 sec", formatted with US
                    // separators.
                    Log.i("WeatherGovService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec", file.getName(), Double.valueOf(total / 1024.0), Double.valueOf((SystemClock.elapsedRealtime() - currentTimeMillis) / 1000.0)));
                    return;
                } finally {
                    // A failed close here is ignored; on success the stream was already closed
                    // above, so a failed flush is reported there.
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Mode 1 repeats the mode 0 copy exactly, with its own buffer, stream and counter.
            case 1: {
                SparseArray sparseArray = WeatherGovJobIntentService.placemarkWeatherCache;
                long currentTimeMillis2 = SystemClock.elapsedRealtime();
                byte[] buffer2 = new byte[16384];
                OutputStream fileOutputStream2 = GpsUtils.openOutputStream(file);
                int total2 = 0;
                try {
                    while (true) {
                        int read2 = inputStream.read(buffer2);
                        if (read2 <= 0) {
                            break;
                        }
                        fileOutputStream2.write(buffer2, 0, read2);
                        total2 += read2;
                    }
                    fileOutputStream2.close();
                    Log.i("WeatherGovService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec", file.getName(), Double.valueOf(total2 / 1024.0), Double.valueOf((SystemClock.elapsedRealtime() - currentTimeMillis2) / 1000.0)));
                    return;
                } finally {
                    // After a successful copy this is a second close. After an exception it is the
                    // only close, and its own failure is dropped so the original exception
                    // propagates.
                    try {
                        fileOutputStream2.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Any other mode value also takes the same copy path.
            default: {
                SparseArray sparseArray2 = WeatherGovJobIntentService.placemarkWeatherCache;
                long currentTimeMillis3 = SystemClock.elapsedRealtime();
                byte[] buffer3 = new byte[16384];
                OutputStream fileOutputStream3 = GpsUtils.openOutputStream(file);
                int total3 = 0;
                try {
                    while (true) {
                        int read3 = inputStream.read(buffer3);
                        if (read3 <= 0) {
                            break;
                        }
                        fileOutputStream3.write(buffer3, 0, read3);
                        total3 += read3;
                    }
                    fileOutputStream3.close();
                    Log.i("WeatherGovService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec", file.getName(), Double.valueOf(total3 / 1024.0), Double.valueOf((SystemClock.elapsedRealtime() - currentTimeMillis3) / 1000.0)));
                    return;
                } finally {
                    try {
                        fileOutputStream3.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
