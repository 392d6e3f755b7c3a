// Sort orders for lists: kind 1 puts the largest NamedValue first, any other kind sorts voices by name.
package app.sort;

import android.speech.tts.Voice;

import app.ui2.NamedValue;

import java.util.Comparator;

public final class VoiceComparator implements Comparator {
    public final int kind;

    public VoiceComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 1:
                // The arguments are swapped so larger values come first: 3.0 and 5.0 sort as 5.0,
                // 3.0.
                return Double.compare(((NamedValue) b).value, ((NamedValue) a).value);
            default:
                return ((Voice) a).getName().compareTo(((Voice) b).getName());
        }
    }
}
