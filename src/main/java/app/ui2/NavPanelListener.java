/*
 * Callback that receives the clicked view; each implementer decides the action.
 */
package app.ui2;

import android.view.View;

public interface NavPanelListener {
    void onNavPanelClick(View v);
}
