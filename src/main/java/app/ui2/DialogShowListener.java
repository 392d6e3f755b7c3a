/*
 * Speaks a prompt aloud when a dialog appears. Type 0 expects target to be an
 * AccountIntentReceiver and reads the route message through its activity. Any other type expects a
 * WeighStationPrompt, which must be a Runnable because it is posted to its activity's handler
 * after delayMillis.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;

import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final Object target;
    public final int type;

    public DialogShowListener(Object target, int type)
    {
        super();
        this.type = type;
        this.target = target;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        switch (type) {
            case 0:
            {
                final Context context = ((AccountIntentReceiver) target).activity;
                TextToSpeechService.speakText(context, 1, context.getString(R.string.compromise_route_message));
            }
            break;
            default:
            {
                final WeighStationPrompt prompt = (WeighStationPrompt)target;
                // Without a handler, nothing is spoken or scheduled.
                if (prompt.activity.handler != null) {
                    String text = "Is the Weigh Station open or closed?";
                    TextToSpeechService.speakText(prompt.activity, 1, text);
                    prompt.activity.handler.postDelayed(prompt, prompt.delayMillis);
                }
            }
            break;
        }
    }
}
