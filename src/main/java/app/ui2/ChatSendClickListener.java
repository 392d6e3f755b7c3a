// Send button of the chat screen: sends the typed text through the fragment's chat connection.
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.map.util.ChatConnection;
import app.map.util.ChatMessage;
import app.map.util.ChatViewModel;

import java.util.UUID;

public final class ChatSendClickListener implements View.OnClickListener {
    public final ChatBotFragment fragment;

    public ChatSendClickListener(ChatBotFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final EditText input = fragment.inputField;
        // Nothing is sent before the input view exists, or when the text is empty or only
        // whitespace.
        if (input == null) {
            return;
        }
        final String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final ChatViewModel viewModel = fragment.viewModel;
        final ChatConnection connection = viewModel.chatConnection;
        // The driver's message is shown and kept in the history at once; the input stays off
        // until the reply arrives (AdapterUpdateObserver turns it back on).
        final ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), text, connection.driverName, System.currentTimeMillis());
        viewModel.history.add(message);
        final MessageAdapter adapter = fragment.adapter;
        adapter.items.add(message);
        // The message is appended at the end, so its position is size minus one: with three items,
        // the new one is at 2.
        adapter.notifyItemInserted(adapter.items.size() - 1);
        adapter.scheduleRefresh();
        input.setText(null);
        input.setEnabled(false);
        // The text is queued before flushMessages is called, so the flush includes it.
        connection.pendingMessages.add(text);
        connection.flushMessages();
    }
}
