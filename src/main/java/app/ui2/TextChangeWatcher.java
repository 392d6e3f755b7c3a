/*
 * A TextWatcher with two modes, chosen by which constructor is used. In mode 0 it tracks whether
 * an EditFavoriteFragment field differs from its initial text: target holds that initial string,
 * changed is recomputed after each edit, and the fragment's refreshSaveState is then called. In
 * mode 1 it watches an EditText held in target, and changed, which starts as true, switches
 * processing on or off. Newly inserted text is passed to EmojiCompat once it has loaded. Because
 * target and callback are typed Object, each path casts them to the type its mode stores.
 */
package app.ui2;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/* Left out of the build: library-internal role (see README, "Left out of the build").
import emojiwidget.EmojiEditTextWatcher;
*/

public final class TextChangeWatcher implements TextWatcher {

    // 0: editTextChanged; 1: emojiProcess
    public final int mode;

    /**
     * Mode 0: true while the text differs from the initial value. Mode 1: enables emoji processing
     * in onTextChanged, and false disables it.
     */
    public boolean changed;

    /**
     * Holds the initial text in mode 0, as a String that is never null, and the watched EditText
     * in mode 1.
     */
    public Object target;

    /**
     * The EditFavoriteFragment to notify in mode 0; it stays null in mode 1.
     */
    public Object callback;

    // field for editTextChanged
    public TextChangeWatcher(EditFavoriteFragment callback, String initial) {

        this.mode = 0;
        this.callback = callback;
        this.changed = false;
        // A null initial value is stored as an empty string, so the equals call in
        // afterTextChanged has a non-null receiver.
        this.target = initial ==null?"":initial;
    }

    // field for emoji process
    public TextChangeWatcher(EditText target) {

        super();
        this.mode = 1;
        this.target = target;
        this.changed = true;
    }
    private final void ignoreBeforeText(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreOnText(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreAfterText(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreEditable(Editable editable) {
    }

    /**
     * When i is 1 and the field is attached to a window, runs EmojiCompat over the whole text. It
     * then puts back the selection saved beforehand: both ends when both are valid, otherwise
     * whichever end is non-negative. Any other i, or a null or detached field, does nothing.
     */
    public static void reprocessEmojis(EditText editText, int i) {
        if (i == 1) {
            if (editText != null && editText.isAttachedToWindow()) {
                Editable text = editText.getEditableText();
                int selectionStart = Selection.getSelectionStart(text);
                int selectionEnd = Selection.getSelectionEnd(text);
                EmojiCompat instance = EmojiCompat.get();
                int length;
                if (text == null) {
                    length = 0;
                } else {
                    length = text.length();
                }
                instance.process(text, 0, length);
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    Selection.setSelection(text, selectionStart, selectionEnd);
                } else if (selectionStart >= 0) {
                    Selection.setSelection(text, selectionStart);
                } else if (selectionEnd >= 0) {
                    Selection.setSelection(text, selectionEnd);
                }
            }
        }
    }

    @Override
    public void afterTextChanged (Editable editable){

        switch(mode) {
            case 0:
                // Compares against the initial text, so a change that is later undone sets changed
                // back to false; for example, initial "Home" edited to "Homes" and back to "Home"
                // ends with false.
                this.changed = (!((String)target).equals(editable.toString()));

                EditFavoriteFragment owner=(EditFavoriteFragment)callback;
                owner.refreshSaveState();
                break;
            default:


        }
    }

    @Override
    public void beforeTextChanged ( CharSequence charSequence, int i, int i2, int i3){
        int eventMode = this.mode;
        switch(eventMode){
            case 0:
                break;
            case 1:
                break;
            default:

        }
    }

    @Override
    public void onTextChanged (CharSequence charSequence, int i, int i2, int i3){
        int i4 = this.mode;
        switch(i4) {
            case 0:
                break;
            default:
                CharSequence text = charSequence;
                int start = i;
                int before = i2;
                int count = i3;
                EditText editText = (EditText)this.target;
                // Layout-editor previews and a watcher switched off through changed skip
                // processing.
                if (editText.isInEditMode() || !this.changed) {
                    return;
                }

                // Deletions (before greater than count), non-Spannable text and any call before
                // EmojiCompat is configured are skipped; typing one character gives before 0 and
                // count 1, which passes.
                if (!EmojiCompat.isConfigured() || before > count || !(text instanceof Spannable)) {
                    return;
                }

                // Only load state 1 processes the inserted range from start to start + count;
                // every other state leaves the text untouched here.
                int mode = EmojiCompat.get().getLoadState();
                if (mode != 0) {
                    if (mode != 1) {
                        if (mode != 3) {
                            return;
                        }
                    } else {
                        EmojiCompat.get().process((Spannable)text, start, start + count);
                        return;
                    }
                }

/* Left out of the build: library-internal role (see README, "Left out of the build").
                EmojiCompat helper = EmojiCompat.get();
                // The callback watcher is created once and then reused for later registrations.
                if ((EmojiEditTextWatcher) callback == null) {
                    callback = new EmojiEditTextWatcher(editText);
                }

                helper.registerInitCallback((EmojiEditTextWatcher)callback);
*/
        }
    }

}
