/*
 * Creates one process-wide array pool and one bitmap pool as static fields when the class loads.
 */
package app.io2;

import androidx.annotation.NonNull;

import app.bitmap.BitmapPool;
import app.pool.ArrayPool;

public abstract class Pools {

    @NonNull
    public static final ArrayPool arrayPool = new ArrayPool(3);

    @NonNull
    public static final BitmapPool bitmapPool = new BitmapPool(1);
}
