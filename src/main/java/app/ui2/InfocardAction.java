/*
 * A Runnable that runs one deferred UI action on an InfocardFragment, chosen by the index given at
 * construction. The actions are: scroll the form to the top, open the subject spinner, or scroll
 * to the bottom and focus the body field. The instance holds nothing but that index and the
 * fragment, and it reads the fragment's views only when run() executes.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.common.UiHelpers;
import com.albetia.smarttruckroute4.InfocardFragment;
import app.map.util.GpsUtils;

public final class InfocardAction implements Runnable {
    public final int index;
    public final InfocardFragment fragment;

    public InfocardAction(InfocardFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Indexes 1, 2 and 3 only scroll to the top. Index 0 opens the spinner conditionally, and
        // 4 scrolls up and then opens it. Any other index leaves the switch and reaches the
        // scroll-down path at the end.
        switch (this.index) {
            case 3: {
                this.fragment.scrollView.fullScroll(View.FOCUS_UP);
                return;
            }
            case 2: {
                this.fragment.scrollView.fullScroll(View.FOCUS_UP);
                return;
            }
            case 1: {
                this.fragment.scrollView.fullScroll(View.FOCUS_UP);
                return;
            }
            case 0: {
                final InfocardFragment infocardFragment = this.fragment;
                // Nothing happens once the hosting activity is gone. The spinner opens only while
                // its first position is still selected, so a subject already chosen is not
                // prompted again.
                if (!GpsUtils.isActivityGone(infocardFragment.getActivity())) {
                    final AdapterView subjectSpinner = infocardFragment.subjectSpinner;
                    if (subjectSpinner != null && subjectSpinner.getSelectedItemPosition() == 0) {
                        infocardFragment.subjectSpinner.performClick();
                        return;
                    }
                }
                return;
            }
            case 4:
                this.fragment.scrollView.fullScroll(View.FOCUS_UP);
                this.fragment.subjectSpinner.performClick();
                return;
        }
        // Reached only for an index outside 0 to 4.
        this.fragment.scrollView.fullScroll(View.FOCUS_DOWN);
        this.fragment.bodyEditText.requestFocus();
    }
}
