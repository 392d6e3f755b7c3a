/*
 * Receives each chat message emitted to this observer and, when it is non-null, appends it to the
 * fragment's message adapter, signals the insertion, schedules an adapter refresh and re-enables
 * the fragment's input field if that field exists.
 */
package app.ui2;

import android.view.View;

import androidx.lifecycle.Observer;

import app.map.util.ChatMessage;

public final class AdapterUpdateObserver
        implements Observer<ChatMessage> {

    public final ChatBotFragment fragment;

    public AdapterUpdateObserver(ChatBotFragment fragment) {
        this.fragment = fragment;
    } /* end of ctor */

    @Override
    public final void onChanged(ChatMessage message) {
        ChatBotFragment fragment = this.fragment;
        // a null message is ignored
        if (message != null) {
            MessageAdapter adapter = fragment.adapter;
            adapter.items.add(message);
            // The new message sits at the last index because it was just appended; with 3 items
            // before, size becomes 4 and position 3 is reported.
            adapter.notifyItemInserted(adapter.items.size() - 1);
            adapter.scheduleRefresh();
            View view = fragment.inputField;
            if (view != null) {
                view.setEnabled(true);
            }
        }
    } /* end of onChanged */
}
