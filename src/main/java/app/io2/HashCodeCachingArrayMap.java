package app.io2;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

/**
 * Every mutating override clears cachedHashCode before delegating, so hashCode is recomputed after
 * the contents change.
 */
public final class HashCodeCachingArrayMap extends ArrayMap {
    public int cachedHashCode;

    public HashCodeCachingArrayMap(int capacity) {
        super(capacity);
    }

    @Override
    public Object put(Object key, Object value) {
        cachedHashCode = 0;
        return super.put(key, value);
    }

    @Override
    public void clear() {
        cachedHashCode = 0;
        super.clear();
    }

    @Override
    public Object removeAt(int index) {
        cachedHashCode = 0;
        return super.removeAt(index);
    }

    @Override
    public Object setValueAt(int index, Object value) {
        cachedHashCode = 0;
        return super.setValueAt(index, value);
    }

    /**
     * Clears the cache before delegating, like the other mutating overrides.
     */
    @Override
    public void putAll(SimpleArrayMap extra) {
        cachedHashCode = 0;
        super.putAll(extra);
    }

    @Override
    public int hashCode() {
        // Check for a cached hash code, if we already computed one for this data set, we can just
        // return the value we already determined till the backing data changes.
        int result = cachedHashCode;
        // 0 also means "not computed", so a map whose hash really is 0 is recomputed on every
        // call.
        if (result == 0) {
            result = super.hashCode();
            cachedHashCode = result;
        }
        return result;
    }
}
