/*
 * Handles the buttons of the folder dialog of an EditFavoriteFragment, writing the chosen folder
 * name into the fragment's initialNotes and folderLabel. Every path that dismisses the dialog
 * hides the keyboard first. The clear and confirm paths also call refreshSaveState on the fragment
 * once the value is set.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.map.util.GpsUtils;
import app.preference.dialog.ListDialog;

public final class FolderDialogClickListener implements View.OnClickListener {
        public final int action;
        public final EditFavoriteFragment owner;
        public final ListDialog dialog;

        // action=0 清除动作；action=1 取消动作；其他 确定动作；
        public FolderDialogClickListener(EditFavoriteFragment owner, ListDialog dialog, int action) {
            super();
            this.action = action;
            this.owner = owner;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            switch (this.action) {
                case 0:
                    EditFavoriteFragment oinstance = this.owner;
                    // Clearing sets both the stored value and the label to empty strings, not
                    // null.
                    oinstance.initialNotes = "";
                    oinstance.folderLabel.setText("");
                    GpsUtils.hideKeyboard(oinstance.requireContext(),v);
                    oinstance.refreshSaveState();
                    dialog.dismiss();
                    return;
                case 1:
                    GpsUtils.hideKeyboard(this.owner.requireContext(),v);
                    dialog.dismiss();
                    return;
                default:
                    oinstance = this.owner;
                    ListDialog oi = dialog;
                    // The text is trimmed, so a name made only of spaces counts as empty; the
                    // dialog then stays open and shows a toast.
                    String  candidate = oi.headerView.getText().toString().trim();

                    if (TextUtils.isEmpty(candidate)) {
                        Toast.makeText(v.getContext(), "Please enter a folder name", Toast.LENGTH_SHORT).show();
                    } else {
                        // An unchanged name skips both writes, but refreshSaveState still runs and
                        // the dialog still closes.
                        if (!candidate.equals(oinstance.initialNotes)) {
                            oinstance.initialNotes = candidate;
                            oinstance.folderLabel.setText(candidate);
                        }

                        GpsUtils.hideKeyboard(oinstance.requireContext(),v);
                        oinstance.refreshSaveState();
                        dialog.dismiss();
                    }

                    break;
            }
        }
}
