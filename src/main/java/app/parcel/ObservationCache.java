// Last weather observation fetched, with where and when it was asked for and the failures since.
package app.parcel;

import android.os.Bundle;

public final class ObservationCache {
    public Bundle bundle;
    /**
     * failCount starts at 0; the other boxed fields stay null until set.
     */
    public Double lat;
    public Double lon;
    public Long lastQueried;
    public Integer failCount = 0;
}
