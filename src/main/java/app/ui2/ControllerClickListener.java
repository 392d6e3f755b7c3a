/*
 * Click handler for FavoritesFragment: type 0 opens the rename dialog for the current folder, and
 * any other type clears the selected folder.
 */
package app.ui2;

import android.view.View;

public final class ControllerClickListener implements View.OnClickListener {

    public final FavoritesFragment controller;
    public final int type;

    public ControllerClickListener(FavoritesFragment controller, int type) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: {
                FavoritesFragment controller = this.controller;
                String folder = controller.folderName;
                // With no folder selected there is nothing to rename, so the click is ignored.
                if (folder != null) {
                    controller.showRenameDialog(folder);
                }
                break;
            }
            default: {
                // Clear the selected folder.
                controller.clearFolder();
            }
        }
    }
}
