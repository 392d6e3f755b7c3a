package app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Trace;

import androidx.fragment.app.FragmentManager;
import androidx.preference.SwitchPreference;

import java.nio.MappedByteBuffer;

import app.diskcache.DiskCacheTask;
import app.distance.DistanceUtils;
import app.font.FontProviderState;
import app.fontfetch.FontFetchResult;
import app.geo.GeoUtils;
import app.jobs.PendingJob;
import app.map.util.GpsUtils;
import app.tracing.TraceSupport;
import app.typeface.TypefaceFactory;
import app.viewmodel.ViewModelProviderImpl;
import java.util.concurrent.Executor;

/**
 * Runnable that dispatches on kind to one of several deferred actions; target must be of the type
 * its case casts to, or run throws ClassCastException.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RentalTruckPresetFragment fragment = (RentalTruckPresetFragment) this.target;
                Activity activity = fragment.getActivity();
                // The fragment may have been detached during the delay, so nothing is done once
                // the activity is gone or the fragment is no longer added.
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                // If either of the two pop calls returns false, the activity is finished instead;
                // popping twice leaves the preset screen and the screen that opened it.
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 1: {
                RollbackPresetFragment fragment = (RollbackPresetFragment) this.target;
                Activity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 2: {
                SemiTrailersPreconfigFragment fragment = (SemiTrailersPreconfigFragment) this.target;
                Activity activity = fragment.getActivity();
                // Non-short-circuit & evaluates isAdded even when the activity is gone; the result
                // matches the guards in the other cases.
                if (!GpsUtils.isActivityGone(activity) & fragment.isAdded()) {
                    FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                    if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                        activity.finish();
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                StraightTrucksPreconfigFragment fragment = (StraightTrucksPreconfigFragment) this.target;
                Activity activity = fragment.getActivity();
                if (GpsUtils.isActivityGone(activity) || !fragment.isAdded()) {
                    return;
                }
                FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                if (!parentFragmentManager.popBackStackImmediate() || !parentFragmentManager.popBackStackImmediate()) {
                    activity.finish();
                    return;
                }
                return;
            }
            case 4: {
                ShortcutSettingsFragment fragment = (ShortcutSettingsFragment) this.target;
                if (GpsUtils.isActivityGone(fragment.getActivity()) || !fragment.isAdded()) {
                    return;
                }
                // A single back-stack entry is popped here, unlike the preset cases, which pop
                // two.
                fragment.getParentFragmentManager().popBackStack();
                return;
            }
            case 5: {
                TtsSettingsFragment fragment = (TtsSettingsFragment) this.target;
                SharedPreferences preferences = fragment.getPreferenceManager().getSharedPreferences();
                // Shared preferences can be null here; the refresh is skipped in that case.
                if (preferences == null) {
                    return;
                }
                // Replays a change of this voice-language key so the fragment refreshes as though
                // the value had just been set.
                fragment.onSharedPreferenceChanged(preferences, "PREFS_VOICE_LANGUAGE21");
                return;
            }
            case 6: {
                SwitchPreference switchPreference = (SwitchPreference) this.target;
                // Runs only while flag s is set; it is cleared before the value is re-applied so a
                // later run does nothing.
                switchPreference.setEnabled(false);
                return;
            }
            case 7: {
                VoiceSelectionFragment fragment = (VoiceSelectionFragment) this.target;
                if (GpsUtils.isActivityGone(fragment.getActivity()) || !fragment.isAdded()) {
                    return;
                }
                fragment.getParentFragmentManager().popBackStack();
                return;
            }
            case 8: {
                FontProviderState state = (FontProviderState) this.target;
                // Bails out early when no callback is registered, so the font fetch is skipped.
                synchronized (state.lock) {
                    if (state.callback == null) {
                        return;
                    }
                }

                try {
                    FontFetchResult fontinfo = state.fetchFont();
                    int fontStatus = fontinfo.resultCode;
                    if (fontStatus == 2) {
                        // Only takes the lock; nothing is done while holding it.
                        synchronized (state.lock) {
                        }
                    }
                    // Any non-zero status, including 2, ends in the catch block and is reported
                    // through onFailed.
                    if (fontStatus != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + fontStatus + ")");
                    }
                    ViewModelProviderImpl impl;
                    try {
                        int version = TraceSupport.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontFetchResult[] fonts = new FontFetchResult[]{fontinfo};
                        GeoUtils typefaceCompat = TypefaceFactory.impl;
                        GeoUtils.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface createtypeface;
                        try {
                            // The section begun just above is closed even if typeface creation
                            // throws.
                            createtypeface = typefaceCompat.createTypeface(state.context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = DistanceUtils.mapFile(state.context, fontinfo.source);
                        // Both the mapped file and the typeface are required; either being null is
                        // reported as a failure.
                        if (buffer == null || createtypeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            impl = new ViewModelProviderImpl(createtypeface, GeoUtils.parseMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        // Closes the outer section begun before the typeface work, on success and
                        // on failure.
                        Trace.endSection();
                    }
                    // The callback is read under the lock because it may be cleared concurrently;
                    // it is null-checked again here.
                    synchronized (state.lock) {
                        DistanceUtils callback = state.callback;
                        if (callback != null) {
                            callback.onLoaded(impl);
                        }
                    }
                    state.cleanUp();
                    return;
                } catch (Throwable t) {
                    synchronized (state.lock) {
                        DistanceUtils callback = state.callback;
                        if (callback != null) {
                            callback.onFailed(t);
                        }
                    }
                    state.cleanUp();
                    return;
                }
            }
            case 9: {
                ((ToneGenerator) this.target).release();
                return;
            }
            default: {
                // Every kind above 9 lands here and the target must then be a PendingJob.
                PendingJob holder = (PendingJob) this.target;
                DiskCacheTask task = new DiskCacheTask(holder, 24);
                ((Executor) holder.scheduler).execute(task);
                return;
            }
        }
    }
}
