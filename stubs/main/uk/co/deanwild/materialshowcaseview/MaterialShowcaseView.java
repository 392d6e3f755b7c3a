// Stand-in for MaterialShowcaseView, which no registry serves: one tutorial step, a full-window mask showing the step's text and its dismiss text; a tap anywhere dismisses it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tutorial step shown as a full-window tinted overlay, added to the decor view after the
 * config's delay and removed on any tap; the target view is kept but never highlighted, unlike the
 * library, which cuts a shape around it.
 */
public class MaterialShowcaseView extends FrameLayout {
    final View target;
    final String contentText;
    final String dismissText;
    Runnable onDismissed;

    MaterialShowcaseView(Context context, View target, String contentText, String dismissText) {
        super(context);
        this.target = target;
        this.contentText = contentText;
        this.dismissText = dismissText;
    }

    void show(Activity activity, ShowcaseConfig config) {
        setBackgroundColor(config.maskColor);
        setClickable(true);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(48, 48, 48, 48);
        TextView content = new TextView(getContext());
        content.setText(contentText);
        content.setTextColor(config.contentTextColor);
        column.addView(content);
        TextView dismiss = new TextView(getContext());
        dismiss.setText(dismissText);
        dismiss.setTextColor(config.dismissTextColor);
        dismiss.setTypeface(config.dismissTextStyle);
        column.addView(dismiss);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> dismiss());
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Runnable attach = () -> decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.postDelayed(attach, Math.max(0L, config.delay));
    }

    void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }
}
