/*
 * A WebView whose overscroll handling keeps horizontal movement but zeroes every vertical input,
 * so the view never scrolls or overscrolls vertically.
 */
package com.albetia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NoVerticalScrollWebView extends WebView {
    public NoVerticalScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Vertical delta, position, range and overscroll limit are all passed to the base class as 0;
     * the horizontal values pass through unchanged.
     */
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                      int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                      int maxOverScrollY, boolean isTouchEvent) {

        // This will cause never to get into overscroll vertically.
        return super.overScrollBy(deltaX, 0, scrollX, 0,
                scrollRangeX, 0, maxOverScrollX, 0, isTouchEvent);
    }
}
