// Cursor windows larger than the platform default, so that rows with big values still load.
package database;

import android.database.CursorWindow;

import androidx.annotation.RequiresApi;

public final class CursorWindowProvider {
    /** Window size in bytes: 10 MiB, against the platform's 2 MiB. */
    public static final long WINDOW_SIZE = 10L * 1024L * 1024L;

    private CursorWindowProvider() {
    }

    @RequiresApi(28)
    public static CursorWindow createWindow() {
        return new CursorWindow(null, WINDOW_SIZE);
    }
}
