// Deferred main-thread action that carries one int (a list position, a result code or a mode); the kind picks the action.
package app.tasks;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.ui2.AccountFragment;
import app.ui2.MessageAdapter;

/**
 * The owner's type must match the kind; a mismatch throws ClassCastException when run. Any kind
 * other than 2, 3 and 4 takes the settings-list path.
 */
public final class VoiceSelectRunnable implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;

    public VoiceSelectRunnable(int value, int kind, Object owner) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                // Billing answers off the main thread; the result is handled again here.
                ((AccountFragment) owner).onAcknowledged(value);
                return;
            case 3:
                // The typing delay is over: the row is bound again and shows the message itself.
                ((MessageAdapter) owner).notifyItemChanged(value);
                return;
            case 4:
                // The value must be a night mode constant that AppCompatDelegate accepts; changing
                // the mode can recreate running activities.
                AppCompatDelegate.setDefaultNightMode(value);
                return;
            default: {
                // 5, 6 and 7: a settings list scrolls to the entry of the current value.
                PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) owner;
                // The scroll is skipped when the activity is gone or the list view is null, so a
                // late post after the screen closes does nothing.
                if (!GpsUtils.isActivityGone(fragment.getActivity())) {
                    RecyclerView recyclerView = fragment.getListView();
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(value);
                    }
                }
                return;
            }
        }
    }
}
