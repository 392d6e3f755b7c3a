package app.ui2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
/* Left out of the build: library-internal role (see README, "Left out of the build").
import androidx.recyclerview.widget.g0_2;
*/

import app.map.BillingException;
import app.settings.TtsSettingsFragment;
/* Left out of the build: library-internal role (see README, "Left out of the build").
import backends.TransportBackend;
*/
import com.albetia.smarttruckroute4.services.TextToSpeechService;
/* Left out of the build: library-internal role (see README, "Left out of the build").
import config.SchedulerConfig;
import emoji.EmojiInitTask;
import events.EventContext;
import fonts.FontLoadCallback;
import fonts.FontProvider;
import fonts.FontProviderState;
import geo.GeoUtils;
import remote.TransportBackendFactory;
import scheduling.TransportRuntime;
import tasks.ScheduleTask;
import transport.EventPayload;
import transport.TransportEvent;
import util.DistanceUtils;
import work.WorkScheduler;
*/

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/**
 * One Runnable carrying different jobs chosen by kind; target, first and second are cast by the
 * branch that uses them, so they must be built with matching types.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public BackgroundTask(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((AccountFragment) this.target).onProductDetailsLoaded((List) this.first, (BillingException) this.second);
                return;
            case 1:
                {
                    ((TtsSettingsFragment) this.target).onSharedPreferenceChanged((SharedPreferences) this.first, "PREFS_VOICE_LANGUAGE21");
                    String engineName = TextToSpeechService.currentEngineName;
                    // No engine name yet means no engine is bound, so no toast is shown.
                    if (!TextUtils.isEmpty(engineName)) {
                        FragmentActivity activity = (FragmentActivity) this.second;
                        if (TtsSettingsFragment.shouldPreferGoogleTts(activity)) {
                            if (engineName.equals("com.google.android.tts")) {
                                Toast.makeText(activity, "Now using Google Text-to-Speech Engine.", 0).show();
                            } else {
                                Toast.makeText(activity, "Google Text-to-Speech Engine is unavailabe, using the device's default instead.", 1).show();
                            }
                        } else {
                            Toast.makeText(activity, "Now using the device's default Text-To-Speech Engine.", 0).show();
                        }
                    }
                    return;
                }
            case 9:
                {
                    // The crash report of the last run, handed to a mail app addressed to the crash report address.
                    Activity activity = (Activity) this.target;
                    Intent mail = new Intent(Intent.ACTION_SENDTO).putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(2132017402)})
                            .putExtra(Intent.EXTRA_TEXT, (String) this.first);
                    mail.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
                    try {
                        activity.startActivity(Intent.createChooser(mail, null));
                    } catch (ActivityNotFoundException e) {
                        // no app to send it with: the report is dropped
                    }
                    return;
                }
/* Left out of the build: library-internal role (see README, "Left out of the build").
            case 2:
                {
                    EmojiInitTask task = (EmojiInitTask) this.target;
                    DistanceUtils callback = (DistanceUtils) this.first;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) this.second;
                    try {
                        g0_2 fontResult = GeoUtils.loadFontFamily(task.context);
                        // A missing font provider is thrown so it takes the same failure path as
                        // any load error.
                        if (fontResult == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        FontProviderState state = (FontProviderState) fontResult.b;
                        // The executor is set under the state lock because the provider may read
                        // it from another thread.
                        synchronized (state.lock) {
                            state.executor = executor;
                        }
                        ((FontProvider) fontResult.b).load(new FontLoadCallback(callback, executor));
                    } catch (Throwable e) {
                        // On any failure the callback is told and the executor is shut down so its
                        // threads do not linger.
                        callback.onLoadFailed(e);
                        executor.shutdown();
                    }
                    return;
                }
            default:
                {
                    TransportEvent event = (TransportEvent) this.first;
                    String backendName = event.backendName;
                    EventPayload payload = (EventPayload) this.second;
                    TransportRuntime runtime = (TransportRuntime) this.target;
                    Logger logger = TransportRuntime.LOGGER;
                    try {
                        TransportBackend backend = runtime.backendRegistry.get(backendName);
                        // An unknown backend is only logged; the event is dropped and nothing is
                        // scheduled.
                        if (backend == null) {
                            String errorMsg = "Transport backend '" + backendName + "' is not registered";
                            logger.warning(errorMsg);
                            new IllegalArgumentException(errorMsg);
                        } else {
                            EventPayload stampedEvent = ((TransportBackendFactory) backend).decorate(payload);
                            SchedulerConfig scheduler = runtime.scheduler;
                            ScheduleTask scheduleTask = new ScheduleTask(runtime, event, stampedEvent, 1);
                            ((WorkScheduler) scheduler).execute(scheduleTask);
                        }
                    } catch (Exception e) {
                        // Scheduling errors are logged and swallowed so this task never throws on
                        // its worker thread.
                        logger.warning("Error scheduling event " + e.getMessage());
                    }
                    return;
                }
*/
        }
    }

    /**
     * Builds the transport scheduling job; kind 3 selects the default branch.
     */
/* Left out of the build: library-internal role (see README, "Left out of the build").
    public BackgroundTask(TransportRuntime runtime, TransportEvent event, EventContext eventContext, EventPayload payload) {
        this.kind = 3;
        this.target = runtime;
        this.first = event;
        this.second = payload;
    }
*/
}
