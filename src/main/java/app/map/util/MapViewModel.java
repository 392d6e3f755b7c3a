/*
 * Holds a string-keyed object cache that lives as long as the view model and is emptied in
 * onCleared.
 */
package app.map.util;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

public class MapViewModel extends ViewModel {

    public final HashMap<String, Object> cache;

    public MapViewModel() {
        this.cache = new HashMap<>();
    }

    @Override
    public final void onCleared() {
        super.onCleared();
        cache.clear();
    }
}
