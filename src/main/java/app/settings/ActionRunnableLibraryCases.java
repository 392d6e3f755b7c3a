// Library internals that R8 merged into ActionRunnable (emoji2 font loading, datatransport scheduling); not built: they reach private library classes.
package app.settings;

import android.graphics.Typeface;
import android.os.Trace;
import java.nio.MappedByteBuffer;
import app.diskcache.DiskCacheTask;
import app.distance.DistanceUtils;
import app.font.FontProviderState;
import app.fontfetch.FontFetchResult;
import app.geo.GeoUtils;
import app.jobs.PendingJob;
import app.tracing.TraceSupport;
import app.typeface.TypefaceFactory;
import app.viewmodel.ViewModelProviderImpl;
import java.util.concurrent.Executor;

/**
 * Runs one of two jobs chosen by kind. Kind 8 loads the emoji font of a FontProviderState: it
 * fetches the font, builds a Typeface and metadata from the memory-mapped font file, and reports
 * success or any Throwable to the callback. Reads of the callback happen under state.lock, and
 * cleanUp follows either outcome. Any other kind wraps the PendingJob in a DiskCacheTask and hands
 * it to the job's scheduler as an Executor.
 */
final class ActionRunnableLibraryCases {
    public final Object target;

    ActionRunnableLibraryCases(Object target) {
        this.target = target;
    }

    /**
     * target must be a FontProviderState for kind 8 and a PendingJob for any other kind, or the
     * cast throws ClassCastException.
     */
    final void run(int kind) {
        switch (kind) {
            case 8: {
                FontProviderState state = (FontProviderState) this.target;
                synchronized (state.lock) {
                    // With no callback there is nobody to notify, so the fetch is skipped and
                    // cleanUp is not called.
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
                    // Any non-zero status, 2 included, becomes an exception so it reaches
                    // onFailed; status 1, for example, gives the message "fetchFonts result is not
                    // OK. (1)".
                    if (fontStatus != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + fontStatus + ")");
                    }
                    ViewModelProviderImpl impl;
                    try {
                        int version = TraceSupport.level;
                        // This section stays open until the outer finally, so the inner sections
                        // opened below end before it.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontFetchResult[] fonts = new FontFetchResult[]{fontinfo};
                        GeoUtils typefaceCompat = TypefaceFactory.impl;
                        GeoUtils.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface createtypeface;
                        try {
                            createtypeface = typefaceCompat.createTypeface(state.context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = DistanceUtils.mapFile(state.context, fontinfo.source);
                        // The load needs both the mapped buffer and the typeface; if either is
                        // null, it fails through onFailed.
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
                        Trace.endSection();
                    }
                    // The callback is read again under the lock because it can be null by now, and
                    // then no one is notified.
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
            default: {
                PendingJob holder = (PendingJob) this.target;
                // The task is only built here; it runs when the scheduler's executor runs it.
                DiskCacheTask task = new DiskCacheTask(holder, 24);
                ((Executor) holder.scheduler).execute(task);
                return;
            }
        }
    }
}
