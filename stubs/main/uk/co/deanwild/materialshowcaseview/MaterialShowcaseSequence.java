// Stand-in for MaterialShowcaseView, which no registry serves: shows its steps one after the other and, for a sequence with an id, keeps the progress in the library's own preferences file.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.LinkedList;

public class MaterialShowcaseSequence {
    private static final int FINISHED = -1;
    private final Activity activity;
    private final String sequenceId;
    private final LinkedList<MaterialShowcaseView> queue = new LinkedList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener dismissedListener;
    private int position;

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    private int status() {
        return prefs().getInt("status_" + sequenceId, 0);
    }

    public boolean hasFired() {
        return status() == FINISHED;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        queue.add(new MaterialShowcaseView(activity, target, content, dismissText));
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.dismissedListener = listener;
    }

    /** Starts where an earlier run stopped; does nothing once the whole sequence was seen. */
    public void start() {
        if (hasFired()) {
            return;
        }
        position = status();
        for (int i = 0; i < position && !queue.isEmpty(); i++) {
            queue.poll();
        }
        showNext();
    }

    private void showNext() {
        final MaterialShowcaseView item = queue.poll();
        if (item == null) {
            prefs().edit().putInt("status_" + sequenceId, FINISHED).apply();
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        item.onDismissed = () -> {
            if (dismissedListener != null) {
                dismissedListener.onDismiss(item, position);
            }
            position++;
            prefs().edit().putInt("status_" + sequenceId, position).apply();
            showNext();
        };
        item.show(activity, config);
    }
}
