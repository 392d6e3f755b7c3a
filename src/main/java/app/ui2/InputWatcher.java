/*
 * Listens to an editable text field and, after every edit, updates the fragment it was built for.
 * The mode picks the fragment type: mode 0 enables or disables a chat send button, and any other
 * mode writes a typed-length counter into a reviews fragment.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public final class InputWatcher implements TextWatcher {
    /**
     * The mode decides which cast is applied to target, so target must be a ChatBotFragment when
     * mode is 0 and a ReviewsFragment otherwise, or afterTextChanged throws ClassCastException.
     */
    public final int mode;
    public final Fragment target;

    public InputWatcher(final Fragment pTarget, final int pMode) {
        mode = pMode;
        target = pTarget;
    }

    private void onSequenceStart(final int start, final int before, final int count, final CharSequence sequence) {
    }

    private void onSequenceUpdate(final int start, final int before, final int count, final CharSequence sequence) {
    }

    private void onSequenceEnd(final int start, final int before, final int count, final CharSequence sequence) {
    }

    private void onSequenceReset(final int start, final int before, final int count, final CharSequence sequence) {
    }

    @Override
    public void beforeTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
    }

    @Override
    public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable pEditable) {
        switch (mode) {
            // Whitespace-only text is empty after trim, so typing only spaces keeps the send
            // button disabled.
            case 0:
                ((ChatBotFragment) target).sendButton.setEnabled(!pEditable.toString().trim().isEmpty());
                break;
            default:
                final ReviewsFragment fragment = (ReviewsFragment) target;
                // The counter counts raw characters, spaces included; for example, 12 typed
                // characters with a limit of 500 would show 12/500.
                fragment.emptyText.setText(String.format(Locale.getDefault(), "%d/%d", pEditable.length(), fragment.maxCommentLength));
                break;
        }
    }
}
