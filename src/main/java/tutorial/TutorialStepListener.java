// Dismiss listener of the navigation panel's tutorial: once its last steps are dismissed, the panel stops treating the tutorial as showing.
package tutorial;

import com.albetia.smarttruckroute4.NavPanelFragment;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public final class TutorialStepListener implements MaterialShowcaseSequence.OnSequenceItemDismissedListener {
    public final NavPanelFragment fragment;
    public final int stepCount;

    public TutorialStepListener(NavPanelFragment fragment, int stepCount) {
        this.fragment = fragment;
        this.stepCount = stepCount;
    }

    @Override
    public void onDismiss(MaterialShowcaseView itemView, int position) {
        // Positions count from 0; the tutorial has stepCount + 1 steps with zoom controls and
        // stepCount without, so the release is given at step stepCount - 1 either way.
        if (position + 1 >= stepCount) {
            // Example: with stepCount 5, positions 4 and 5 both clear the reference; a second
            // clearing changes nothing.
            fragment.tutorialSequence = null;
        }
    }
}
