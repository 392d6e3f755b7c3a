package m;

/* Left out of the build: library-internal list view (see README, "Left out of the build").
import n.x0_2;
*/
import android.widget.ListView;

/**
 * Popup contract: show, dismiss, a showing check and access to the list view.
 */
public interface C_2 {
    void dismiss();

    ListView getListView();

    boolean isShowing();

    void show();
}
