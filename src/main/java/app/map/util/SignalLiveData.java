/*
 * Each time its active observer count rises from zero, it posts a null ChatMessage, delivered to
 * observers on the main thread.
 */
package app.map.util;

import androidx.lifecycle.MutableLiveData;

public final class SignalLiveData extends MutableLiveData<ChatMessage> {
    @Override
    public final void onActive() {
        postValue(null);
    }
}
