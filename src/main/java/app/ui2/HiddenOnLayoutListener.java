package app.ui2;

import android.view.View;

import androidx.annotation.NonNull;

import app.map.ViewLayoutWatcher;

/**
 * Hides a view off to the right once it is laid out, ready to slide in later.
 */
public final class HiddenOnLayoutListener extends ViewLayoutWatcher {

    public HiddenOnLayoutListener(@NonNull View view) {
        super(view);
    }

    @Override
    public void onGlobalLayout() {
        final View view = super.anchorView;
        if (view != null) {
            // Once the view has a width, move it off to the right and hide it.
            final int width = view.getWidth();
            // Before the first layout the width is 0, so the listener waits and stays registered
            // until then.
            if (width != 0) {
                view.setTranslationX(width);
                view.setAlpha(0f);
                view.setVisibility(View.GONE);
                removeListener();
            }
        }
    }
}
