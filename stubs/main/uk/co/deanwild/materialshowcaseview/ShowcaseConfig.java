// Stand-in for MaterialShowcaseView, which no registry serves: the look of every item of a sequence.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Mask colour, text colours, dismiss typeface and delay that the showcase view reads in show.
 */
public class ShowcaseConfig {
    long delay = -1;
    int maskColor = Color.parseColor("#E67B37D4");
    int contentTextColor = Color.WHITE;
    int dismissTextColor = Color.WHITE;
    Typeface dismissTextStyle;
    boolean renderOverNavigationBar;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setContentTextColor(int color) {
        this.contentTextColor = color;
    }

    public void setDismissTextColor(int color) {
        this.dismissTextColor = color;
    }

    public void setDismissTextStyle(Typeface style) {
        this.dismissTextStyle = style;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }
}
