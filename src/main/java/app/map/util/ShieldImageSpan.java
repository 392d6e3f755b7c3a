// Image span that shows a rendered highway shield in place of the route number in a text.
package app.map.util;

import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;

/**
 * Adds nothing to ImageSpan beyond a type of its own.
 */
public final class ShieldImageSpan extends ImageSpan {

    public ShieldImageSpan(BitmapDrawable drawable) {
        super(drawable);
    }
}
