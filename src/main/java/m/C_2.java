package m;

import n.x0_2;

/**
 * Popup contract: show, dismiss, a showing check and access to the list view.
 */
public interface C_2 {
    void dismiss();

    x0_2 getListView();

    boolean isShowing();

    void show();
}
