/*
 * Base for click listeners that keep one holder object for their subclasses' onClick.
 */
package app.ui2;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {
    public final Object holder;

    public BaseClickListener(Object holder) {
        this.holder = holder;
    }
}
