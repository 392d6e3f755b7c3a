/*
 * Draws a tinted drawable resource inline in text. getDrawable builds a new tinted drawable on
 * every call, with bounds set to its intrinsic size. draw passes non-baseline alignment to the
 * base class and draws baseline-aligned icons itself.
 */
package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import app.map.util.GpsUtils;

public final class IconSpan extends DynamicDrawableSpan {

    public final Context context;
    public final Integer tint;
    public final int iconRes;

    public IconSpan(Context context, int iconRes, Integer tint) {
        super(ALIGN_BOTTOM);
        this.context = context;
        this.iconRes = iconRes;
        this.tint = tint;
    }

    @Override
    public Drawable getDrawable() {
        final Drawable drawable = GpsUtils.getTintedDrawable(context, iconRes, tint, PorterDuff.Mode.SRC_IN);
        // Without bounds the drawable would draw nothing; the intrinsic size also feeds the span's
        // measured width.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (mVerticalAlignment != ALIGN_BASELINE) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }

        final Drawable d = getDrawable();
        canvas.save();
        // The drawable's bottom edge is placed on the baseline; for example, y = 40 with bounds
        // bottom 24 translates by 16.
        final int transY = y - d.getBounds().bottom;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
