// Deferred main-thread actions posted by screens, maps and services; the kind picks the action and how the owner is cast.
package tasks;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.BaseActivity;
import app.map.DelayedUpdate;
import app.map.TruckMapFragment;
import app.map.WebViewFragment;
import app.map.util.GpsUtils;
import app.overlay.GeoPlacesLayerFragment;
import app.overlay.WeatherOverlay;
import app.settings.AboutPreferenceFragment;
import app.settings.SettingsPrefs;
import app.ui2.InfocardReceiver;
import app.ui2.MessageAdapter;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.lang.ref.WeakReference;

/**
 * The owner's type must match the kind; a wrong pair throws ClassCastException when run.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object owner;

    public DelayedAction(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The layer is ready once the map has settled after onMapReady; then the first query runs.
                GeoPlacesLayerFragment fragment = (GeoPlacesLayerFragment) owner;
                fragment.ready = true;
                fragment.queryPlacesInBounds();
                return;
            }
            case 1:
                ((GeoPlacesLayerFragment) owner).queryPlacesInBounds();
                return;
            case 8: {
                // The font scale changed while the activity was away and could not be applied in place.
                BaseActivity activity = (BaseActivity) owner;
                // A finishing or destroyed activity is not recreated.
                if (!activity.isFinishedOrDestroyed()) {
                    activity.recreate();
                }
                return;
            }
            case 9: {
                // After scrolling through the content once, the view goes back to the top.
                DelayedUpdate update = (DelayedUpdate) owner;
                BaseActivity activity = (BaseActivity) update.target;
                if (!activity.isFinishedOrDestroyed()) {
                    // Weakly held, so the posted action does not keep the view; it may already be
                    // cleared.
                    ScrollView scrollView = ((WeakReference<ScrollView>) update.payload).get();
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, 0);
                    }
                }
                return;
            }
            case 11: {
                // The zoom has settled: the layers redraw their icons for the new zoom.
                TruckMapFragment fragment = (TruckMapFragment) owner;
                // The flag is cleared even when the activity is gone, so no refresh stays marked
                // pending.
                fragment.refreshPending = false;
                if (!GpsUtils.isActivityGone(fragment.getActivity())) {
                    fragment.onIconSizeChanged();
                }
                return;
            }
            case 12: {
                WebViewFragment fragment = (WebViewFragment) owner;
                // The web view may be gone by the time this runs.
                if (fragment.webView != null) {
                    fragment.webView.loadUrl(fragment.url);
                }
                return;
            }
            case 19: {
                // Shows the newest message at the bottom of the chat list.
                MessageAdapter adapter = (MessageAdapter) owner;
                RecyclerView recyclerView = adapter.recyclerView;
                // On an empty list the last position would be -1.
                if (recyclerView != null && adapter.getItemCount() > 0) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
                return;
            }
            case 20: {
                ScrollView scrollView = ((InfocardReceiver) owner).fragment.scrollView;
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
                return;
            }
            case 21:
                // A pause of a second between taps starts the count over.
                ((AboutPreferenceFragment) owner).tapCount = 0;
                return;
            case 22: {
                // Kind 22 serves two owners, told apart by type.
                if (owner instanceof NavPanelFragment) {
                    // The list was hidden at once; its places are dropped with the rest of the route views.
                    NavPanelFragment fragment = (NavPanelFragment) owner;
                    if (!GpsUtils.isActivityGone(fragment.getActivity())) {
                        fragment.updateNearbyList(null, false);
                    }
                    return;
                }
                // The status choice closes: only the current status label and the timer stay shown.
                // With no status yet (-1) all four stay shown, so that one can be chosen.
                LocationUpdateService service = (LocationUpdateService) owner;
                TextView[] labels = service.eldLabelViews;
                // Without the overlay context the labels are left unchanged.
                if (service.overlayContext != null) {
                    // Status 0 to 3 is the index of its label; labels[4] is the timer. Example:
                    // status 2 hides labels 0, 1 and 3.
                    int status = SettingsPrefs.getEldStatus(service.overlayContext);
                    for (int i = 0; i < 4; i++) {
                        if (labels[i] != null) {
                            labels[i].setVisibility(i == status || status == -1 ? View.VISIBLE : View.GONE);
                        }
                    }
                    if (labels[4] != null) {
                        labels[4].setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            case 23: {
                // Queries the weather along the route from the current position.
                WeatherOverlay overlay = (WeatherOverlay) owner;
                FragmentActivity activity = overlay.getActivity();
                Location location = Application.getLastLocation();
                // With no known position no query is made, and queryRunning stays unchanged.
                if (!GpsUtils.isActivityGone(activity) && location != null) {
                    overlay.queryRunning = true;
                    WeatherGovJobIntentService.enqueueRouteWeatherQuery(activity, location.getLatitude(), location.getLongitude(), overlay.forceRefresh);
                }
                return;
            }
            case 24: {
                // A font size was picked: back to the screen that opened the list.
                Fragment fragment = (Fragment) owner;
                // getParentFragmentManager throws when the fragment is not added.
                if (!GpsUtils.isActivityGone(fragment.getActivity()) && fragment.isAdded()) {
                    fragment.getParentFragmentManager().popBackStack();
                }
                return;
            }
            // Any kind not listed above also lands here and is cast to Fragment.
            default: {
                // 25 to 29: a preset was applied; the preset screen and the list that opened it close.
                Fragment fragment = (Fragment) owner;
                Activity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                // Each pop must succeed; if the first fails the second is not tried, and the
                // activity finishes instead.
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                }
                return;
            }
        }
    }
}
