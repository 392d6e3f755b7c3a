package app.overlay;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

import app.route.FirebaseMessagingContract;

import org.json.JSONException;
import org.json.JSONObject;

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

    /** Set by an open request (the push notification's): the next count marks the unread messages read. */
    public boolean opening;

    /** The panel shows a message an open request marked read, until the user closes it (kept when the screen is recreated). */
    public boolean opened;
    private static final String KEY_OPENED = "com.albetia.smarttruckroute4.au.map_layers.layerconstants.key_opened";

    public final LoaderManager.LoaderCallbacks<Cursor> unreadCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(requireContext(), Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread"),
                    new String[]{"_id", "_data95"}, null, null, "`_id` DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            unreadCount = cursor == null ? 0 : cursor.getCount();
            MainActivity host = (MainActivity) listener;
            // An open request of a start from the notification waits for this count (onResume had none yet).
            if (host != null && host.pendingResultOpen && unreadCount > 0) {
                host.pendingResultOpen = false;
                opening = true;
            }
            if (host != null && host.bottomPanel != null && cursor != null && cursor.moveToFirst()) {
                // The newest unread message is the panel's text; an open request marks the unread messages read.
                JSONObject data;
                try {
                    data = new JSONObject(cursor.isNull(1) ? "{}" : cursor.getString(1));
                } catch (JSONException e) {
                    data = new JSONObject();
                }
                ((TextView) host.bottomPanel.findViewById(R.id.main_first_message_text)).setText(data.optString("body", data.optString("message", data.optString("title"))));
                if (opening) {
                    ContentValues read = new ContentValues(1);
                    read.put("_data96", System.currentTimeMillis());
                    do {
                        requireContext().getContentResolver().update(ContentUris.withAppendedId(FirebaseMessagingContract.CONTENT_URI, cursor.getLong(0)), read, null, null);
                    } while (cursor.moveToNext());
                    opened = true;
                }
            }
            opening = false;
            if (host != null && host.bottomPanel != null) {
                host.bottomPanel.setVisibility(panelVisibility());
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        opened = savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPENED);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_OPENED, opened);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoaderManager.getInstance(this).initLoader(7, null, unreadCallbacks);
    }

    /** The messages the panel shows: the unread ones, or the one an open request marked read until it is closed. */
    public final int getUnreadCount() {
        return opened ? Math.max(unreadCount, 1) : unreadCount;
    }

    /** The panel's rule: shown outside navigation while there is a message to show. */
    public final int panelVisibility() {
        return !Application.isNavigating() && getUnreadCount() >= 1 ? View.VISIBLE : View.GONE;
    }

    public final int getItemCount() {
        return unreadCount;
    }

    /** The open request of a push notification: the unread messages are shown and marked read. */
    public final void startUnreadQuery() {
        if (getContext() != null) {
            opening = true;
            LoaderManager.getInstance(this).restartLoader(7, null, unreadCallbacks);
        }
    }

    /** Hides the host's first-message panel. */
    public final void hideFirstMessage() {
        opened = false;
        MainActivity host = (MainActivity) listener;
        if (host != null && host.bottomPanel != null) {
            host.bottomPanel.setVisibility(View.GONE);
        }
    }
}
