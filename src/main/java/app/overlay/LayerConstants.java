package app.overlay;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.FirebaseMessagingContract;

/**
 * Holds shared layer constants.
 */
public final class LayerConstants extends WeatherOverlay {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Unread messages of the push-message inbox, as last counted. The host shows its first-message
     * panel outside navigation while there is at least one.
     */
    public int unreadCount;

    public final LoaderManager.LoaderCallbacks<Cursor> unreadCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(requireContext(), Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread"),
                    new String[]{"_id"}, null, null, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            unreadCount = cursor == null ? 0 : cursor.getCount();
            MainActivity host = (MainActivity) listener;
            if (host != null && host.bottomPanel != null) {
                host.bottomPanel.setVisibility(!Application.isLocationAccessible() && unreadCount >= 1 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        startUnreadQuery();
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final int getItemCount() {
        return unreadCount;
    }

    /** Counts the unread messages again; the count follows later changes of the inbox by itself. */
    public final void startUnreadQuery() {
        if (getContext() != null) {
            LoaderManager.getInstance(this).restartLoader(7, null, unreadCallbacks);
        }
    }

    /** Hides the host's first-message panel. */
    public final void hideFirstMessage() {
        MainActivity host = (MainActivity) listener;
        if (host != null && host.bottomPanel != null) {
            host.bottomPanel.setVisibility(View.GONE);
        }
    }

    /** The same as hideFirstMessage(). */
    public final void hide() {
        hideFirstMessage();
    }
}
