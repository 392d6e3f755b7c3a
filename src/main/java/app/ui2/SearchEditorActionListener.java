/*
 * Lets the keyboard send a chat message in ChatBotFragment by clicking its send button, but only
 * while that button exists and is enabled.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatBotFragment fragment;

    public SearchEditorActionListener(ChatBotFragment chatBotFragment) {
        this.fragment = chatBotFragment;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Pattern pattern = ChatBotFragment.imagePattern;
        ChatBotFragment chatBotFragment = this.fragment;
        chatBotFragment.getClass();
        // With no key event, only IME_ACTION_DONE (6) and IME_ACTION_NEXT (5) send; a key event
        // must come with action id 0 (IME_NULL) and sends only on ACTION_DOWN.
        if (keyEvent == null) {
            if (i != 6 && i != 5) {
                return false;
            }
        } else {
            if (i != 0) {
                return false;
            }
            // consume the key release without sending again
            if (keyEvent.getAction() != 0) {
                return true;
            }
        }
        View view = chatBotFragment.sendButton;
        if (view != null && view.isEnabled()) {
            chatBotFragment.sendButton.performClick();
        }
        // Returns true even when the button is missing or disabled, so the action counts as
        // handled.
        return true;
    }
}
