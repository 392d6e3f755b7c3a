/*
 * Button handler for the search screen. Mode 0 launches free-form voice recognition, and mode 1
 * shows voice-search help. Any other mode queues deletion of the search history through the
 * geo-places job service.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class SearchDialogClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final SearchActivity activity;

	public SearchDialogClickListener(SearchActivity owner, int mode) {
		this.mode = mode;
		activity = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SearchActivity activity = this.activity;
		switch (mode) {
			case 0:
				// start free-form speech recognition
				try {
					Intent searchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
						.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// Throws ActivityNotFoundException when no app handles speech recognition. The
					// error text is then shown as a toast, unless the activity is gone.
					activity.speechLauncher.launch(searchIntent);
				} catch (ActivityNotFoundException ex) {
					if (GpsUtils.isActivityGone(activity)) {
						break;
					}
					Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				activity.showVoiceSearchHelp();
				break;
			default:
				// Only queues the deletion. The history is removed later by the service, not
				// during this click.
				GeoPlacesJobIntentService.enqueueDeleteHistory(activity);
				break;
		}
	}

}
