/*
 * A map scale bar drawn over a map: on each draw it asks a listener for the current map
 * projection, turns two screen points a set width apart into coordinates and measures the real
 * distance between them. That distance is rounded down to a round number twice, in metres or
 * kilometres and in feet or miles, and each round number becomes a bar length in pixels. The
 * listener also formats the two captions. Gravity, colour and width fraction are set through the
 * setters, and nothing is drawn until a listener that returns a projection is set.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class MapScaleView extends View {

    public static final int UNIT_TYPE_METERS = 0;
    public static final int UNIT_TYPE_KILOMETERS = 1;
    public static final int UNIT_TYPE_FEET = 2;
    public static final int UNIT_TYPE_MILES = 3;

    /**
     * Supplies the projection and caption text; while null, drawing is skipped.
     */
    private OnMapScaleViewListener mListener;

    public interface OnMapScaleViewListener {
        Projection getProjection();
        String formatScaleText(int scaleLen, int unitType);
    }

    private final Paint mScaleLegendPaint = new Paint();
    private final Paint mScaleLegendTextPaint = new Paint();
    /**
     * Reused on every draw so drawing creates no new Point or result array.
     */
    private final Point mTempPoint = new Point();
    private final float[] mTempFloat1 = new float[1];

    private float mScaleLegendTickHeight;
    private float mScaleLegendPadding;
    private float mScaleLegendTextPadding;
    private float mScaleLegendTextHeight;
    /**
     * Fraction of the view width sampled for the scale, kept within 0..1 by setWidthPercentage.
     */
    private float mWidthPercentage = 1.0f;

    private int mGravity;
    private int mColor;

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapScaleView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Rect textBounds = new Rect();

        mColor = Color.BLACK;

        mScaleLegendPaint.setColor(mColor);
        mScaleLegendPaint.setAntiAlias(true);
        // Stroke width, tick height and paddings are in dp scaled by density; the text size uses
        // scaledDensity so it follows the user's font scale.
        mScaleLegendPaint.setStrokeWidth(2 * metrics.density);

        mScaleLegendTickHeight = 16 * metrics.density;
        mScaleLegendTextPaint.setColor(mColor);
        mScaleLegendTextPaint.setAntiAlias(true);
        mScaleLegendTextPaint.setTextSize(14 * metrics.scaledDensity);
        // The cap height of a run of capitals, less one pixel, is used as the text height for
        // placing the metres caption below the bar.
        mScaleLegendTextPaint.getTextBounds("MMMMMMMMMMMM", 0, 12, textBounds);
        mScaleLegendTextHeight = Math.abs(textBounds.height()) - 1;

        mScaleLegendPadding = 1.5f * metrics.density;
        mScaleLegendTextPadding = 4 * metrics.density;
    }

    private void drawScaleLegend(Canvas canvas) {
        if (mListener == null) {
            return;
        }

        Projection projection = mListener.getProjection();
        if (projection == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        // A width fraction of 0, or a view not yet laid out, gives 0 and nothing is drawn.
        int scaleWidth = Math.round(w * mWidthPercentage);
        if (scaleWidth == 0) {
            return;
        }

        int posX = 0;
        int posY = 0;
        int alignment = 0;

        int horizontalGravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // START and END carry the relative flag plus the LEFT or RIGHT bits, so the whole mask
        // must match. CENTER_HORIZONTAL is a bit shared by LEFT and RIGHT, which is why it is
        // tested last; a gravity of 0 falls to the left edge.
        if ((mGravity & Gravity.START) == Gravity.START || horizontalGravity == Gravity.LEFT) {
            posX = Math.round(mScaleLegendPadding);
        } else if ((mGravity & Gravity.END) == Gravity.END || horizontalGravity == Gravity.RIGHT) {
            posX = w - (Math.round(mScaleLegendPadding) + scaleWidth);
            alignment = 1;
        } else if ((mGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
            // Subtraction binds tighter than the shift, so this is (w - scaleWidth) / 2.
            posX = w - scaleWidth >> 1;
            alignment = 2;
        } else {
            posX = Math.round(mScaleLegendPadding);
        }

        // TOP and BOTTOM both contain the CENTER_VERTICAL bit, so they are tested first. The bar
        // sits far enough from the edge to fit the taller of a tick and the caption, plus padding.
        if ((mGravity & Gravity.TOP) == Gravity.TOP) {
            posY = Math.round(Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight) + mScaleLegendPadding);
        } else if ((mGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            posY = Math.round(h - (Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight) + mScaleLegendPadding));
        } else if ((mGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
            posY = h >> 1;
        } else {
            posY = Math.round(Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight) + mScaleLegendPadding);
        }

        mTempPoint.set(posX, posY);
        LatLng latLngLeft = projection.fromScreenLocation(mTempPoint);
        mTempPoint.set(posX + scaleWidth, posY);
        LatLng latLngRight = projection.fromScreenLocation(mTempPoint);
        // The distance in metres is written into mTempFloat1[0].
        Location.distanceBetween(latLngLeft.latitude, latLngLeft.longitude, latLngRight.latitude, latLngRight.longitude, mTempFloat1);
        double metersLen = mTempFloat1[0];

        int unitLen;
        float legendMetersLen, legendFeetLen;
        String metersText, feetText;

        // Example: if the 300 px span measures 2345 m, unitLen is 2, roundDown keeps 2, and the
        // metres bar is 2 / 2.345 * 300, about 255.9 px, captioned as 2 kilometres.
        if (metersLen > 1000) {
            unitLen = (int) (metersLen / 1000);
            unitLen = roundDown(unitLen);
            legendMetersLen = Double.valueOf(unitLen / (metersLen / 1000) * scaleWidth).floatValue();
            metersText = mListener.formatScaleText(unitLen, UNIT_TYPE_KILOMETERS);
        }
        else {
            unitLen = (int) metersLen;
            unitLen = roundDown(unitLen);
            legendMetersLen = Double.valueOf(unitLen / metersLen * scaleWidth).floatValue();
            metersText = mListener.formatScaleText(unitLen, UNIT_TYPE_METERS);
        }

        // Continuing the example, 2345 m is about 7693.6 ft, which is over 5280, so 1.457 mi
        // rounds to 1 and the feet bar is about 205.9 px.
        metersLen *= 3.2808399; // convert to feet
        if (metersLen > 5280) {
            unitLen = (int) (metersLen / 5280);
            unitLen = roundDown(unitLen);
            legendFeetLen = Double.valueOf(unitLen / (metersLen / 5280) * scaleWidth).floatValue();
            feetText = mListener.formatScaleText(unitLen, UNIT_TYPE_MILES);
        }
        else {
            unitLen = (int) metersLen;
            unitLen = roundDown(unitLen);
            legendFeetLen = Double.valueOf(unitLen / metersLen * scaleWidth).floatValue();
            feetText = mListener.formatScaleText(unitLen, UNIT_TYPE_FEET);
        }

        // Both round-number bars are at most scaleWidth long, so the longer one sets the baseline
        // length.
        float legendMaxLen = Math.max(legendMetersLen, legendFeetLen);
        if (legendMaxLen < scaleWidth) {
            // Right and centre alignment were placed for the full scaleWidth; they are placed
            // again for the shorter bar so it still hugs the right edge or stays centred.
            if (alignment == 1) {
                posX = Long.valueOf(Math.round(w - ((double) legendMaxLen + mScaleLegendPadding))).intValue();
            } else if (alignment == 2) {
                posX = Long.valueOf(Math.round(((double) w - legendMaxLen) / 2.0)).intValue();
            }
        }

        // draw lines
        canvas.drawLine(posX, posY, posX + legendMaxLen, posY, mScaleLegendPaint);
        // The start tick spans both above and below the baseline; the metres end tick points down
        // and the feet end tick points up, matching the captions below and above.
        canvas.drawLine(posX, posY - mScaleLegendTickHeight, posX, posY + mScaleLegendTickHeight, mScaleLegendPaint);

        canvas.drawLine(posX + legendMetersLen, posY, posX + legendMetersLen, posY + mScaleLegendTickHeight, mScaleLegendPaint);
        canvas.drawLine(posX + legendFeetLen, posY, posX + legendFeetLen, posY - mScaleLegendTickHeight, mScaleLegendPaint);

        // draw text
        canvas.drawText((CharSequence) feetText, 0, feetText.length(), posX + mScaleLegendTextPadding, posY - mScaleLegendTextPadding, mScaleLegendTextPaint);
        // drawText takes a baseline y, so the text height is added to put the metres caption below
        // the bar.
        canvas.drawText((CharSequence) metersText, 0, metersText.length(), posX + mScaleLegendTextPadding, posY + mScaleLegendTextPadding + mScaleLegendTextHeight, mScaleLegendTextPaint);
    }

    /**
     * Rounds down to a multiple chosen by magnitude, values under 5 unchanged: 3 stays 3, 7 gives
     * 5, 37 gives 30, 73 gives 50, 420 gives 400, 768 gives 500, 2345 gives 2000.
     */
    private int roundDown(int length) {

        int mod;

        if (length < 1000) {
            if (length < 500)
                if (length < 100)
                    if (length < 50)
                        if (length < 10)
                            if (length < 5)
                                return length;
                            else
                                mod = 5;
                        else
                            mod = 10;
                    else
                        mod = 50;
                else
                    mod = 100;
            else
                mod = 500;
        }
        else
            mod = 1000;

        return length - (length % mod);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The legend is drawn before the base view draws.
        drawScaleLegend(canvas);
        super.onDraw(canvas);
    }

    public void setOnGetMapListener(OnMapScaleViewListener listener) {
        mListener = listener;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public void setColor(int color) {
        // Both paints are updated so bar and captions share the colour.
        mColor = color;
        mScaleLegendPaint.setColor(mColor);
        mScaleLegendTextPaint.setColor(mColor);
    }

    public void setWidthPercentage(float value) {
        // Clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        mWidthPercentage = Math.min(Math.max(value, 0), 1);
    }
}
