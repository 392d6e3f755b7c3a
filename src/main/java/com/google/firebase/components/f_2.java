/*
 * Runs one of three static calls chosen by a kind number, passing the two stored objects cast to
 * the types that call expects. Kind 0 calls ComponentRuntime.b, kind 1 calls ComponentRuntime.d,
 * and any other kind calls EventBus.a.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class f_2 implements Runnable {

    public final int d;
    public final Object f;
    public final Object e;

    public f_2(int kind, Object first, Object second) {
        this.d = kind;
        this.f = first;
        this.e = second;
    }

    @Override
    public final void run() {
        switch (d) {
            case 0:
                ComponentRuntime.b((OptionalProvider) f, (Provider) e);
                break;
            case 1:
                ComponentRuntime.d((LazySet) f, (Provider) e);
                break;
            // Any kind other than 0 or 1 lands here; objects of the wrong type throw
            // ClassCastException at the cast.
            default:
                EventBus.a((Map.Entry) f, (Event) e);
                break;
        }
    }
}
