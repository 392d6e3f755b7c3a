/*
 * Keeps AccountFragment's restore fields in step with three text fields. On every change, the
 * field chosen at construction copies its full text into the email, order id or phone field of the
 * owner.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextWatcher;

public final class FieldTextWatcher  implements TextWatcher {

    /**
     * 0 selects email, 1 selects order id, and any other value selects phone.
     */
    public final int fieldIndex;

    public final AccountFragment owner;
    public FieldTextWatcher(AccountFragment owner, int index) {

        this.fieldIndex = index;
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable s) {
        int index = this.fieldIndex;
        switch (index) {
            case 0:
            case 1:
            case 2:
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        int index = this.fieldIndex;
        switch (index) {
            case 0:
            case 1:
            case 2:
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole current text is stored on each change, not just the edited part, so the
        // owner's field always matches the box.
        switch (this.fieldIndex) {
            case 0 -> {
                var text = s.toString();
                this.owner.restoreEmail = text;
            } case 1 -> {
                var text = s.toString();
                this.owner.restoreOrderId = text;
            }
            default -> {
                var text = s.toString();
                FieldTextWatcher.this.owner.restorePhone = text;
            }
        }
    }
}
