/*
 * Runs the app's place storage work off the main thread: it records search history, marks places
 * as favorites, moves favorites between folders, saves named itineraries, imports and exports
 * favorites as CSV, asks a remote service to reorder route stops, and syncs favorites and
 * itineraries with JSON files, plus a spreadsheet copy, in the user's Google Drive app folder.
 * Static enqueue helpers put an action string and extras into an Intent and hand it to
 * JobIntentService, and onHandleWork sends each action to one instance method. These methods work
 * through the ContentResolver and report back with local broadcasts, using one action for results
 * and another for errors. Sync keeps its state in the app's SharedPreferences: the Drive ids of
 * the remote files and the modified dates last seen. Favorite edits run in a fixed order: download
 * and import, then write locally, then upload. The static inBoundsFavorites list is swapped under
 * lock.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.Trim;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.common.UiHelpers;

import androidx.core.util.Pair;

import app.map.CrashReporter;
import app.map.HttpFetcher;
import app.map.NameValuePair;

import app.route.GeoPlaceColumns;

import app.settings.SettingsPrefs;

import app.map.util.DriveAuth;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.map.util.SheetsClientHolder;

import app.drive.ChatListener;

import events.EventContext;

import com.google.android.gms.drive.DriveId;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import java.util.Objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;

/**
 * JobIntentService handles enqueued work one item at a time on a background thread, so the methods
 * below may block on provider queries and network calls. Calls from onHandleWork do not run at the
 * same time as each other within this service.
 */
public class GeoPlacesJobIntentService extends JobIntentService {
    /**
     * Holds the favorites from the latest in-bounds query as Pair<GeoPlace, PlaceRecord> entries,
     * and only the result broadcast carries the count. Readers should take lock. A replaced list
     * is cleared in place, so a reader that kept the old reference sees it empty after the next
     * query.
     */
    public static ArrayList inBoundsFavorites;
    /**
     * Monitor used by queryFavoritesInBounds when it replaces inBoundsFavorites. Readers of that
     * field need to synchronize on this same object to get a consistent list.
     */
    public static final Object lock = new Object();

    /**
     * Queues saving a new itinerary. The first element of places becomes the start and the rest
     * become destinations, as insertItinerary builds them. The label travels under the
     * "param_favorite" extra key, and overwrite becomes a true _idata3 column in the insert. The
     * application context is taken so the queued Intent keeps no reference to an Activity.
     */
    public static void enqueueInsertItinerary(Context context, String label, ArrayList places, boolean overwrite) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.insert_itinerary");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", label);
        intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", places);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_overwrite", overwrite);
        // Every enqueue helper in this class passes the same job id, because JobIntentService
        // expects one fixed job id per service class. Changing it in only one helper would split
        // the work across ids for the same service.
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues an update of an existing itinerary. No id extra is added here, so onHandleWork passes
     * a null itineraryId and updateItinerary finds the row by its label instead of by id.
     */
    public static void enqueueUpdateItinerary(Context context, String label, ArrayList places) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_itinerary");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", label);
        intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", places);
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues deletion of the whole history table. onHandleWork deletes HISTORY_URI with no
     * selection, and no result broadcast follows.
     */
    public static void enqueueDeleteHistory(Context context) {
        Context applicationContext = context.getApplicationContext();
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history"));
    }

    /**
     * requestCode is stored as a decimal String, which getRequestCode turns back into an Integer.
     * A null requestCode throws NullPointerException here, during unboxing, before anything is
     * enqueued.
     */
    public static void enqueueDisableSync(Context context, Integer requestCode) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.disable_sync");
        // Here the request code key holds a String. update_history stores a long under the same
        // key, and onHandleWork reads it with getLongExtra, so the extra's type has to match how
        // each action reads it.
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(requestCode.intValue()));
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues a favorite lookup with no adapter position. onHandleWork then gets its default of -1
     * and calls queryFavorite, whose broadcast carries the row id and the favorite record.
     */
    public static void enqueueQueryFavorite(Context context, GeoPlace place) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorite");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", place);
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Same lookup as enqueueQueryFavorite, but the adapter position is echoed in the result so a
     * list can update the matching row. A position of -1 cannot be told apart from the absent
     * extra and is sent to queryFavorite instead.
     */
    public static void enqueueQueryFavoriteAtPosition(FragmentActivity activity, GeoPlace place, long adapterPosition) {
        Context applicationContext = activity.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorite");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", place);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", adapterPosition);
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues a full favorites sync: downloadFavorites, then uploadFavorites if the download left
     * no error. The request code comes back in the result broadcast as an int under
     * "result_request_code".
     */
    public static void enqueueSync(Context context, Integer requestCode) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(requestCode.intValue()));
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues a full itineraries sync with the fixed request code 241. syncItineraries echoes that
     * code back so receivers can match the result to this call.
     */
    public static void enqueueSyncItineraries(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_itineraries");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(241));
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues an upload of the local favorites to Drive without downloading first. syncUp
     * broadcasts the DriveAuth error code and message whether or not the upload ran.
     */
    public static void enqueueSyncUp(Context context) {
        Context applicationContext = context.getApplicationContext();
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_up"));
    }

    /**
     * Queues a push of local itineraries to Drive without importing the remote file first. Whether
     * connected or not, syncUpItineraries still broadcasts a result.
     */
    public static void enqueueSyncUpItineraries(Context context) {
        Context applicationContext = context.getApplicationContext();
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_up_itineraries"));
    }

    /**
     * Queues writing or clearing the favorite record of an existing place row. A null favorite is
     * allowed and makes updateFavorite send PARAM_FAVORITE=0 with no values instead of storing
     * JSON.
     */
    public static void enqueueUpdateFavorite(Context context, long geoPlaceId, PlaceRecord favorite) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_favorite");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", geoPlaceId);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", favorite);
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues renaming a favorites folder. A null newFolder leaves the extra out, so getStringExtra
     * returns null in onHandleWork and updateFavoriteFolder puts NULL in the _data36 column of the
     * matching rows.
     */
    public static void enqueueUpdateFavoriteFolder(Context context, String oldFolder, String newFolder) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_favorite_folder");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_old", oldFolder);
        if (newFolder != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_new", newFolder);
        }
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues saving a place to history. requestCode is stored as a long and only when it is
     * non-null. Without it, insertHistory inserts the place but sends no result broadcast.
     */
    public static void enqueueUpdateHistory(Context context, GeoPlace place, Long requestCode) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_history");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", place);
        if (requestCode != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", requestCode);
        }
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    /**
     * Queues counting favorites whose record has avoid set. The count is broadcast even when the
     * query returns no cursor, in which case it is 0.
     */
    public static void enqueueQueryFavoriteAvoidCount(Context context) {
        Context applicationContext = context.getApplicationContext();
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorite_avoid_count"));
    }

    /**
     * Queues saving a place as a favorite. geoPlaceId is the row the caller showed before. If the
     * stored row ends up with a different id, insertFavorite clears the favorite flag on that
     * earlier row.
     */
    public static void enqueueInsertFavorite(Context context, long geoPlaceId, GeoPlace place, PlaceRecord favorite) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.insert_favorite");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", geoPlaceId);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", place);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", favorite);
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
    }

    // Other names the callers use for the helpers above.

    /** The infocard's history entry of its place (update_history; the result echoes the request code). */
    public static void enqueueHistoryLookup(Context context, GeoPlace place, Long requestCode) {
        enqueueUpdateHistory(context, place, requestCode);
    }

    /** A picked search result goes to the history (update_history). */
    public static void saveRecent(Context context, GeoPlace place, Long requestCode) {
        enqueueUpdateHistory(context, place, requestCode);
    }

    /** A picked favorite goes to the history (update_history). */
    public static void enqueuePlace(Context context, GeoPlace place, Long requestCode) {
        enqueueUpdateHistory(context, place, requestCode);
    }

    /** A history place with its new address label is stored again (update_history). */
    public static void enqueueUpdatePlace(Context context, GeoPlace place, Long requestCode) {
        enqueueUpdateHistory(context, place, requestCode);
    }

    /** Turning favorites sync on: a full sync (download, then upload) with the request code (sync). */
    public static void enqueueDownload(Context context, int requestCode) {
        enqueueSync(context, requestCode);
    }

    /** Turning favorites sync off: the Drive credentials are dropped (disable_sync). */
    public static void enqueueUpload(Context context, int requestCode) {
        enqueueDisableSync(context, requestCode);
    }

    /** After the local favorites changed (old file imported, all deleted): they are uploaded (sync_up). */
    public static void scheduleSync(Context context) {
        enqueueSyncUp(context);
    }

    /**
     * Reads the request code written as a String by enqueueSync, enqueueDisableSync or
     * enqueueSyncItineraries. "241" gives 241, while "abc" gives null. A missing extra, or one
     * stored under another type, also gives null, because getStringExtra returns null when the
     * stored value is not a String.
     */
    public static Integer getRequestCode(Intent intent) {
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code")) {
            String requestCode = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code");
            if (requestCode != null) {
                try {
                    return Integer.valueOf(requestCode);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Pushes local itineraries only when the Drive wrapper reports a connection. The broadcast
     * after it is sent either way, with the DriveAuth static error fields as they stand after the
     * push, or as the connection attempt left them.
     */
    public final void syncUpItineraries() {
        ChatListener driveWrapper = DriveAuth.createDriveWrapper(this);
        if (driveWrapper.isConnected()) {
            this.pushItineraries(driveWrapper);
        }

        // The result is sent even when nothing was pushed, so the waiting screen is not left
        // hanging. "result_from_google_api" lets receivers tell this apart from the plain provider
        // results on the same action.
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null favorite targets places/<id>?PARAM_FAVORITE=0 with null values. A non-null one
     * targets PARAM_FAVORITE=1 with its JSON in _data20. The order is to import remote favorites
     * first if sync is on, then update the local row, broadcast, and upload only if the row
     * changed.
     */
    public final void updateFavorite(long geoPlaceId, PlaceRecord favorite) {
        boolean updated = true;
        Uri uri;
        ContentValues values;
        if (favorite == null) {
            uri = GeoPlaceColumns.PLACES_URI.buildUpon().appendPath(Long.toString(geoPlaceId)).appendQueryParameter("PARAM_FAVORITE", "0").build();
            values = null;
        } else {
            uri = GeoPlaceColumns.PLACES_URI.buildUpon().appendPath(Long.toString(geoPlaceId)).appendQueryParameter("PARAM_FAVORITE", "1").build();
            values = new ContentValues(1);
            values.put("_data20", favorite.toJson().toString());
        }

        ChatListener driveWrapper;
        // Remote favorites are imported before the local change is written. The upload at the end
        // serializes the whole local table, so skipping the download would send a copy without
        // newer remote entries and replace the remote file with it.
        if (SettingsPrefs.isUseSyncFavorites(this)) {
            driveWrapper = DriveAuth.createDriveWrapper(this);
            if (driveWrapper.isConnected()) {
                this.downloadFavorites("favorites2.way", driveWrapper);
            }
        } else {
            driveWrapper = null;
        }

        try {
            // The provider's row count decides the result. Zero or fewer rows changed makes the
            // broadcast id -1, and the upload below is skipped.
            if (this.getContentResolver().update(uri, values, null, null) <= 0) {
                updated = false;
            }
            Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            // Receivers read success from this id: the requested id means the row changed, and -1
            // means no row matched. The favorite extra is echoed as passed, so it may be null when
            // the favorite was removed.
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", updated ? geoPlaceId : -1L);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // The connection is checked again after the local write. The upload runs only when the
            // row changed, sync was enabled at the start, and the wrapper is still connected.
            if (updated && driveWrapper != null && driveWrapper.isConnected()) {
                this.uploadFavorites(driveWrapper);
            }
        } catch (SQLiteFullException e) {
            // A full database ends the method with an error broadcast on the separate error
            // action. No result broadcast or upload follows, so listeners for results get nothing
            // for this request.
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Moves every favorite whose _data36 equals oldFolder into newFolder. For example, "Work" to
     * "Jobs" rewrites those rows, and a null newFolder makes them folderless. It keeps the same
     * download, write, broadcast, upload order as updateFavorite.
     */
    public final void updateFavoriteFolder(String oldFolder, String newFolder) {
        boolean updated = true;
        ContentValues values = new ContentValues(1);
        if (newFolder == null) {
            values.putNull("_data36");
        } else {
            values.put("_data36", newFolder);
        }

        ChatListener driveWrapper;
        if (SettingsPrefs.isUseSyncFavorites(this)) {
            driveWrapper = DriveAuth.createDriveWrapper(this);
            if (driveWrapper.isConnected()) {
                this.downloadFavorites("favorites2.way", driveWrapper);
            }
        } else {
            driveWrapper = null;
        }

        try {
            // The old folder name is bound as a selection argument, not joined into the SQL text,
            // so names with quotes match literally. No matching rows makes the result false and
            // skips the upload.
            if (this.getContentResolver().update(GeoPlaceColumns.FAVORITES_FOLDER_URI, values, "`_data36` = ?", new String[]{oldFolder}) <= 0) {
                updated = false;
            }

            Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            // The boolean shows whether any row was renamed. The new name is added only when
            // non-null, so receivers treat a missing extra as "folder cleared".
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorites_folder", updated);
            if (newFolder != null) {
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorites_new_folder", newFolder);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            if (updated && driveWrapper != null && driveWrapper.isConnected()) {
                this.uploadFavorites(driveWrapper);
            }
        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Inserts the place with no favorite JSON, as toContentValues(null) builds it. When a request
     * code was given and the insert returned a URI, the new row id is parsed from the URI's last
     * path segment and broadcast with the code.
     */
    public final void insertHistory(GeoPlace geoPlace, Long requestCode) {
        ContentValues values = geoPlace.toContentValues(null);
        try {
            Uri uri = this.getContentResolver().insert(GeoPlaceColumns.PLACES_URI, values);
            if (requestCode != null && uri != null) {
                long geoPlaceId;
                try {
                    String lastPathSegment = uri.getLastPathSegment();
                    // A null last path segment throws NullPointerException here. The outer catch
                    // sends it on the error action instead of giving a result.
                    Objects.requireNonNull(lastPathSegment);
                    geoPlaceId = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    // A segment that is not numeric makes the reported id -1, which receivers see
                    // as the history row being unavailable. The request code is still echoed.
                    geoPlaceId = -1L;
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id", geoPlaceId).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.longValue()));
            }
        } catch (SQLiteFullException | NullPointerException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Serializes places as {"start": first, "destinations": [rest]}, so places needs at least one
     * element. With a null itineraryId the row is found by label and only _idata1 changes. With an
     * id, the label is written too, which lets the itinerary be renamed. Zero updated rows gives
     * code 409, and otherwise 200.
     */
    public final void updateItinerary(Long itineraryId, String label, ArrayList places) {
        try {
            JSONObject itinerary = new JSONObject();
            itinerary.put("start", ((GeoPlace) places.get(0)).toJson());
            JSONArray destinations = new JSONArray();
            for (int index = 1; index < places.size(); index++) {
                destinations.put(((GeoPlace) places.get(index)).toJson());
            }
            itinerary.put("destinations", destinations);
            ContentValues values = new ContentValues(1);
            values.put("_idata1", itinerary.toString());
            // Label lookup: with no id, the label is both the search key and left unchanged. For
            // example, label "Run A" with no row named "Run A" broadcasts code 409.
            if (itineraryId == null) {
                if (this.getContentResolver().update(GeoPlaceColumns.ITINERARIES_URI, values, "_data3 = ?", new String[]{label}) == 0) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                    return;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
                return;
            }

            // The label is added to the values only on the id path, so the row at that id takes
            // the new label along with the new stops.
            values.put("_data3", label);
            Uri uri = GeoPlaceColumns.ITINERARIES_URI.buildUpon().appendPath(Long.toString(itineraryId.longValue())).build();
            if (this.getContentResolver().update(uri, values, null, null) == 0) {
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                return;
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
        } catch (JSONException ignored) {

        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Sends PARAM_FAVORITE=0 to the whole places URI with no values or selection, the same flag
     * updateFavorite uses for one row but without an id. The "favorites_deleted" result is true
     * whatever the provider's row count.
     */
    public final void removeAllFavorites() {
        try {
            this.getContentResolver().update(GeoPlaceColumns.PLACES_URI.buildUpon().appendQueryParameter("PARAM_FAVORITE", "0").build(), null, null, null);
            Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorites_deleted", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * "favorites.way" skips the stored Drive id, searches the app folder by name and imports
     * whatever it finds with no date check. Any other name first tries the id saved in
     * preferences, then searches by name. It imports only when the remote modified date is later
     * than the one last stored.
     */
    public final void downloadFavorites(String fileName, ChatListener driveWrapper) {
        boolean favorites = "favorites.way".equals(fileName);
        File gfile = null;
        if (!favorites) {
            String encodedDriveId = GpsUtils.getAppPreferences(this).getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);
            if (encodedDriveId != null) {
                // Ids stored in the older "DriveId:" form are decoded with the Play Services Drive
                // API. Once the file is found, the preference is overwritten with the plain
                // resource id, so later calls take the else branch.
                if (encodedDriveId.startsWith("DriveId:")) {
                    String resourceId = DriveId.decodeFromString(encodedDriveId).getResourceId();
                    if (resourceId != null) {
                        gfile = DriveAuth.getFile(this, driveWrapper, resourceId);
                        if (gfile != null) {
                            SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, resourceId);
                        }
                    }
                } else {
                    gfile = DriveAuth.getFile(this, driveWrapper, encodedDriveId);
                }
            }
        }

        if (gfile == null) {
            // When the saved id fails, the first app folder and the first file in it with this
            // name and MIME type are used. An empty result on either step returns without
            // importing and without creating anything. Creating the file is left to the upload
            // path.
            List folders = DriveAuth.findAppFolders(this, driveWrapper);
            if (folders.size() == 0) {
                return;
            }

            List files = DriveAuth.findFiles(this, driveWrapper, fileName, "application/vnd.albetia-smarttruckroute.way+json", (File) folders.get(0));
            if (files.size() == 0) {
                return;
            }

            gfile = (File) files.get(0);
            if (!favorites) {
                // The id of the file found by search is saved so the next sync can fetch it
                // directly. The legacy name never records an id.
                SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, gfile.getId());
            }
        }

        if (favorites) {
            String content = DriveAuth.downloadFileContent(this, driveWrapper, gfile);
            if (!TextUtils.isEmpty(content)) {
                this.importFavoritesJson(content);
            }
        } else {
            // A missing remote modified time falls back to the current clock, which is later than
            // any stored date, so the file is imported. A stored date of 1000 with a remote date
            // of 2000 imports and then stores 2000. A remote date of 1000 is skipped.
            long fileModifiedDate = System.currentTimeMillis();
            DateTime modifiedTime = gfile.getModifiedTime();
            if (modifiedTime != null) {
                fileModifiedDate = modifiedTime.getValue();
            }

            long modDate = -1L;
            try {
                // A preference written under another type throws ClassCastException. Such a value
                // is treated as -1, the same as "never synced", so the remote file is imported.
                modDate = GpsUtils.getAppPreferences(this).getLong("FAVORITES_DOT_WAY_MODIFIED_DATE", -1L);
            } catch (ClassCastException ignored) {

            }

            // Only import when the remote copy is newer than the last synced one.
            if (fileModifiedDate != -1L && fileModifiedDate > modDate) {
                String content = DriveAuth.downloadFileContent(this, driveWrapper, gfile);
                if (!TextUtils.isEmpty(content) && this.importFavoritesJson(content)) {
                    // The date is stored only after a successful import. An empty download or a
                    // failed import therefore leaves the old date, and the next sync tries again.
                    SettingsPrefs.setFavoritesDotWayModifiedDate(this, fileModifiedDate);
                }
            }
        }
    }

    /**
     * "ver" is read with getString and parsed. uploadFavorites writes it as the number 2, which
     * getString turns into "2", so both quoted and numeric versions work. Versions other than 1 or
     * 2, a missing key, or malformed JSON all return false.
     */
    public final boolean importFavoritesJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int version = Integer.parseInt(root.getString("ver"));
            if (version == 1) {
                return this.importFavoritesV1(root);
            }

            if (version == 2) {
                return this.importFavoritesV2(root);
            }
        } catch (JSONException ignored) {
        } catch (NumberFormatException ignored) {
        }

        return false;
    }

    /**
     * Version 1 items hold "lat" and "lon" as integer strings, passed straight to the LatLon
     * constructor. Items lacking either are skipped. An optional "address" has a leading copy of
     * the label removed. For example, label "Depot" and address "Depot\n12 Main St\nTown" become
     * "12 Main St, Town".
     */
    public final boolean importFavoritesV1(JSONObject jsonObject) {
        try {
            JSONArray favorites = jsonObject.getJSONArray("favorites");
            for (int index = 0; index < favorites.length(); index++) {
                JSONObject item = favorites.getJSONObject(index);
                if (item.has("lat")) {
                    int lat = Integer.parseInt(item.getString("lat"));
                    if (item.has("lon")) {
                        int lon = Integer.parseInt(item.getString("lon"));
                        GeoPlace.Builder builder = new GeoPlace.Builder(0);
                        builder.location = new LatLon(lat, lon);
                        String label;
                        if (item.has("label")) {
                            label = item.getString("label");
                            builder.label = label;
                        } else {
                            label = null;
                        }

                        if (item.has("address")) {
                            String address = item.getString("address");
                            // The prefix check uses the label only when one was present. Without a
                            // label the address is kept whole, apart from the newline replacement
                            // below.
                            if (label != null && address.startsWith(label)) {
                                address = address.substring(label.length()).trim();
                            }
                            builder.address = address.replaceAll("\n", ", ");
                        }

                        // The resource name of a fixed drawable is stored in the record, not its
                        // numeric id. The string is resolved again when the record is read.
                        String drawable = this.getResources().getResourceName(2131230977);
                        int color;
                        if (item.has("icon")) {
                            // Icon codes 1 to 7 pick fixed colors, and other numbers or a missing
                            // "icon" use the default color. A non-numeric icon throws
                            // NumberFormatException, which ends the loop and returns false. Items
                            // inserted before it stay in the table.
                            switch (Integer.parseInt(item.getString("icon"))) {
                                case 1:
                                    color = ContextCompat.getColor(this, 2131099775);
                                    break;
                                case 2:
                                    color = ContextCompat.getColor(this, 2131099773);
                                    break;
                                case 3:
                                    color = ContextCompat.getColor(this, 2131099715);
                                    break;
                                case 4:
                                    color = ContextCompat.getColor(this, 2131099727);
                                    break;
                                case 5:
                                    color = ContextCompat.getColor(this, 2131099741);
                                    break;
                                case 6:
                                    color = ContextCompat.getColor(this, 2131099805);
                                    break;
                                case 7:
                                    color = ContextCompat.getColor(this, 2131099728);
                                    break;
                                default:
                                    color = ContextCompat.getColor(this, 2131099713);
                                    break;
                            }
                        } else {
                            color = ContextCompat.getColor(this, 2131099713);
                        }

                        // Imported records get id -1, created and modified both set to now, avoid
                        // false, radius and min zoom -1.0, and an empty folder. Notes come from
                        // optString, which gives "" when "notes" is absent.
                        long now = System.currentTimeMillis();
                        // Rows go to FAVORITES_IMPORT_URI, not FAVORITES_URI. The place JSON and
                        // the favorite JSON travel together in one ContentValues built by
                        // toContentValues.
                        this.getContentResolver().insert(GeoPlaceColumns.FAVORITES_IMPORT_URI, builder.build().toContentValues(new PlaceRecord(-1L, drawable, color, now, now, item.optString("notes"), false, -1.0, -1.0, "").toJson().toString()));
                    }
                }
            }

            // Reaching here returns true even when some items were skipped for missing
            // coordinates. Only exceptions make the import report failure.
            return true;
        } catch (JSONException | NumberFormatException ignored) {
        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }

        return false;
    }

    /**
     * Version 2 items are place JSON objects with the favorite record nested under "favorite".
     * This is the shape uploadFavorites writes. Items without that nested object are skipped, and
     * GeoPlace.Builder reads the place fields from the same item.
     */
    public final boolean importFavoritesV2(JSONObject jsonObject) {
        try {
            JSONArray favorites = jsonObject.getJSONArray("favorites");
            for (int index = 0; index < favorites.length(); index++) {
                JSONObject item = favorites.getJSONObject(index);
                JSONObject favoriteJson = item.optJSONObject("favorite");
                if (favoriteJson != null) {
                    PlaceRecord parsed = new PlaceRecord();
                    parsed.readFromJson(favoriteJson);
                    // Re-create the record without its old row id.
                    PlaceRecord favorite = new PlaceRecord(-1L, parsed.drawable, parsed.color, parsed.dateCreated, parsed.dateModified, parsed.notes, parsed.avoid, parsed.avoidRadius, parsed.minZoom, parsed.getFolderOrEmpty());
                    // As in version 1, rows go through FAVORITES_IMPORT_URI, so the provider
                    // receives the imported place and its favorite JSON in one insert.
                    this.getContentResolver().insert(GeoPlaceColumns.FAVORITES_IMPORT_URI, new GeoPlace.Builder(item).build().toContentValues(favorite.toJson().toString()));
                }
            }

            return true;
        } catch (JSONException ignored) {
        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }

        return false;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            String action = intent.getAction();
            if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_history".equals(action)) {
                Long requestCode = null;
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code")) {
                    // update_history reads the request code as a long, matching
                    // enqueueUpdateHistory. hasExtra keeps an absent code as null, so
                    // insertHistory can skip its broadcast.
                    requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_request_code", 0L);
                }

                // A missing or mistyped place extra yields null. In that case the work item ends
                // without inserting or broadcasting.
                GeoPlace place = (GeoPlace) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
                if (place != null) {
                    this.insertHistory(place, requestCode);
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorite".equals(action)) {
                // -1 is the default when no position was sent. It sends the request to
                // queryFavorite, and any other value to queryFavoriteAtPosition, which echoes the
                // position.
                long adapterPosition = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", -1L);
                GeoPlace place = (GeoPlace) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
                if (place != null) {
                    if (adapterPosition == -1L) {
                        this.queryFavorite(place);
                    } else {
                        this.queryFavoriteAtPosition(place, adapterPosition);
                    }
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorite_avoid_count".equals(action)) {
                this.queryFavoriteAvoidCount();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.insert_itinerary".equals(action)) {
                // The itinerary label shares the "param_favorite" key with favorite records, so
                // which type that key holds depends on the action. A null list skips the insert
                // with no broadcast.
                String label = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                ArrayList places = GpsUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
                if (places != null) {
                    this.insertItinerary(label, places, intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_overwrite", false));
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_itinerary".equals(action)) {
                // The itinerary id is read from the "param_geoplace_id" key only when present. An
                // absent id stays null so updateItinerary matches by label instead.
                Long itineraryId = null;
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id")) {
                    itineraryId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1L);
                }

                String label = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                ArrayList places = GpsUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
                if (places != null) {
                    this.updateItinerary(itineraryId, label, places);
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.insert_favorite".equals(action)) {
                // Both the place and its favorite record must be present. The previous id defaults
                // to -1, which insertFavorite treats as "no earlier row to clear".
                long geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1L);
                GeoPlace place = (GeoPlace) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
                PlaceRecord favorite = (PlaceRecord) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", PlaceRecord.class);
                if (place != null && favorite != null) {
                    this.insertFavorite(geoPlaceId, place, favorite);
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_favorite".equals(action)) {
                // A missing favorite extra becomes null and is passed on, which makes
                // updateFavorite remove the favorite flag rather than do nothing.
                this.updateFavorite(intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1L), (PlaceRecord) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite", PlaceRecord.class));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_favorite_folder".equals(action)) {
                String oldFolder = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_old");
                // A missing old folder name skips the rename, because the update needs a name to
                // match rows against.
                if (oldFolder != null) {
                    this.updateFavoriteFolder(oldFolder, intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_new"));
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.update_remove_favorites".equals(action)) {
                this.removeAllFavorites();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_history_count".equals(action)) {
                this.queryHistoryCount();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_favorites_count".equals(action)) {
                this.queryFavoritesCount();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item".equals(action)) {
                long itineraryId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1L);
                // -1 is the value for a missing id, and it is not used as a delete path. Without
                // an id nothing is deleted for this action.
                if (itineraryId != -1L) {
                    this.getContentResolver().delete(Uri.withAppendedPath(GeoPlaceColumns.ITINERARIES_URI, Long.toString(itineraryId)), null, null);
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history".equals(action)) {
                this.getContentResolver().delete(GeoPlaceColumns.HISTORY_URI, null, null);
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item".equals(action)) {
                long geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1L);
                // The id is appended as the last path segment of HISTORY_URI. A missing extra
                // gives the path segment "-1".
                this.getContentResolver().delete(Uri.withAppendedPath(GeoPlaceColumns.HISTORY_URI, Long.toString(geoPlaceId)), null, null);
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id".equals(action)) {
                long poiId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_poi_id", -1L);
                // Deletes history rows by POI id through HISTORY_BY_POI_URI, with the id as the
                // last path segment. A missing extra also gives "-1".
                this.getContentResolver().delete(Uri.withAppendedPath(GeoPlaceColumns.HISTORY_BY_POI_URI, Long.toString(poiId)), null, null);
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync".equals(action)) {
                this.sync(getRequestCode(intent));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.disable_sync".equals(action)) {
                this.disableSync(getRequestCode(intent));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_down".equals(action)) {
                // A missing version defaults to 2, meaning "favorites2.way" with date checks.
                // Version 1 reads the legacy "favorites.way" file without them.
                this.syncDown(intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", 2));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_up".equals(action)) {
                this.syncUp();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.export_csv".equals(action)) {
                this.exportCsv();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.import_csv".equals(action)) {
                // The Uri may be null. importCsv then skips reading and broadcasts its default
                // error message with all counts at -1.
                this.importCsv((Uri) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_uri", Uri.class));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_itineraries".equals(action)) {
                this.syncItineraries(getRequestCode(intent));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.disable_sync_itineraries".equals(action)) {
                this.disableSyncItineraries(getRequestCode(intent));
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.sync_up_itineraries".equals(action)) {
                this.syncUpItineraries();
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.query_in_bounds".equals(action)) {
                LatLonBounds bounds = (LatLonBounds) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds", LatLonBounds.class);
                if (bounds != null) {
                    this.queryFavoritesInBounds(bounds);
                }
            } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.optimize_via".equals(action)) {
                // A null list reaches optimizeRoute. There, its iterator throws
                // NullPointerException, which is caught and sent on the error action.
                this.optimizeRoute(GpsUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplaces", GeoPlace.class));
            }
        } catch (BadParcelableException e) {
            CrashReporter crashReporter = new CrashReporter(this);
            crashReporter.collectDeviceInfo();
            crashReporter.writeStackTrace(true, e);
        }
    }

    /**
     * Finds the remote favorites file, or creates it and its folder, and writes every local
     * favorite as version 2 JSON. It then stores the new modified date and copies the same rows
     * into a spreadsheet. Failing to create the folder or a file returns early. The steps run in
     * that order, so a spreadsheet failure does not undo the JSON upload.
     */
    public final void uploadFavorites(ChatListener driveWrapper) {
        SharedPreferences preferences = GpsUtils.getAppPreferences(this);
        File sheetFile = null;
        String encodedDriveId = preferences.getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);
        File wayFile;
        if (encodedDriveId != null) {
            // Saved ids use the same two forms as in downloadFavorites. Ids with the "DriveId:"
            // prefix are decoded and rewritten as plain resource ids once found.
            if (!encodedDriveId.startsWith("DriveId:")) {
                wayFile = DriveAuth.getFile(this, driveWrapper, encodedDriveId);
            } else {
                String resourceId = DriveId.decodeFromString(encodedDriveId).getResourceId();
                if (resourceId != null) {
                    wayFile = DriveAuth.getFile(this, driveWrapper, resourceId);
                    if (wayFile != null) {
                        SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, resourceId);
                    }
                } else {
                    wayFile = null;
                }
            }
        } else {
            wayFile = null;
        }

        // Unlike the download path, the folder and "favorites2.way" are created when missing. The
        // new file's id is saved so later syncs skip the search.
        if (wayFile == null) {
            List folders = DriveAuth.findAppFolders(this, driveWrapper);
            File folder;
            if (folders.size() != 0) {
                folder = (File) folders.get(0);
            } else {
                folder = DriveAuth.createRootFolder(this, driveWrapper);
                if (folder == null) {
                    return;
                }
            }

            List files = DriveAuth.findFiles(this, driveWrapper, "favorites2.way", "application/vnd.albetia-smarttruckroute.way+json", folder);
            if (files.size() != 0) {
                wayFile = (File) files.get(0);
            } else {
                wayFile = DriveAuth.createFile(this, driveWrapper, "favorites2.way", "application/vnd.albetia-smarttruckroute.way+json", folder);
                if (wayFile == null) {
                    return;
                }
            }

            SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, wayFile.getId());
        }

        // The same query and sort order as exportCsv and getFavoritesForUpload, so the JSON, CSV
        // and spreadsheet list favorites in one order.
        Cursor cursor = this.getContentResolver().query(GeoPlaceColumns.FAVORITES_URI, null, null, null, "_data21 DESC");
        String json = null;
        if (cursor != null) {
            try {
                JSONObject root = new JSONObject();
                root.put("ver", 2);
                JSONArray favorites = new JSONArray();
                // Each entry is the place JSON with its favorite record added under "favorite",
                // and rows with no readable record are left out. This matches the shape
                // importFavoritesV2 expects, so what is uploaded can be imported again.
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    do {
                        JSONObject placeJson = new GeoPlace.Builder(cursor).build().toJson();
                        PlaceRecord favorite = PlaceRecord.fromCursor(cursor);
                        if (favorite != null) {
                            placeJson.put("favorite", favorite.toJson());
                            favorites.put(placeJson);
                        }
                    } while (cursor.moveToNext());
                }

                root.put("favorites", favorites);
                // If a JSONException occurs, json stays null and nothing is uploaded. The cursor
                // is closed in the finally block either way.
                json = root.toString();
            } catch (JSONException ignored) {

            } finally {
                cursor.close();
            }
        }

        if (json != null) {
            File updatedFile = DriveAuth.updateFileContent(this, driveWrapper, wayFile, json.getBytes());
            if (updatedFile != null) {
                // The date Drive returns for the write is stored. A later downloadFavorites then
                // sees equal dates and does not import the file this device just wrote. For
                // example, upload stamp 5000 against stored 5000 fails the "greater than" test.
                long fileModifyDate = updatedFile.getModifiedTime().getValue();
                if (fileModifyDate != -1L) {
                    SettingsPrefs.setFavoritesDotWayModifiedDate(this, fileModifyDate);
                    // The spreadsheet id is stored as a plain Drive id, with no "DriveId:" form to
                    // migrate. When it is missing or stale, "favorites3.gsheet" is searched for or
                    // created in the app folder.
                    String sheetDriveId = GpsUtils.getAppPreferences(this).getString("FAVORITES_DOT_GSHEET_ENCODED_DRIVE_ID", null);
                    if (sheetDriveId != null) {
                        sheetFile = DriveAuth.getFile(this, driveWrapper, sheetDriveId);
                    }

                    if (sheetFile == null) {
                        List folders = DriveAuth.findAppFolders(this, driveWrapper);
                        File folder;
                        if (folders.size() != 0) {
                            folder = (File) folders.get(0);
                        } else {
                            folder = DriveAuth.createRootFolder(this, driveWrapper);
                            if (folder == null) {
                                return;
                            }
                        }

                        List files = DriveAuth.findFiles(this, driveWrapper, "favorites3.gsheet", "application/vnd.google-apps.spreadsheet", folder);
                        if (files.size() != 0) {
                            sheetFile = (File) files.get(0);
                        } else {
                            sheetFile = DriveAuth.createFile(this, driveWrapper, "favorites3.gsheet", "application/vnd.google-apps.spreadsheet", folder);
                            if (sheetFile == null) {
                                return;
                            }
                        }

                        GpsUtils.getAppPreferences(this).edit().putString("FAVORITES_DOT_GSHEET_ENCODED_DRIVE_ID", sheetFile.getId()).apply();
                    }

                    // Mirror the favorites into the spreadsheet copy.
                    try {
                        // The Sheets client comes from DriveAuth and is handed over in a
                        // SheetsClientHolder. The values are the header plus one row per favorite
                        // from getFavoritesForUpload.
                        Sheets sheets = DriveAuth.createCredential(this);
                        SheetsClientHolder sheetsClientHolder = new SheetsClientHolder();
                        sheetsClientHolder.sheetsClient = sheets;
                        ValueRange valueRange = new ValueRange().setValues(this.getFavoritesForUpload());
                        HttpResponse response = DriveAuth.executeRequest(this, sheetsClientHolder, sheetFile.getId(), valueRange);
                        // A null response means the request was not sent or failed in DriveAuth.
                        // The spreadsheet date is then left as is, and the JSON upload above stays
                        // in place.
                        if (response == null) {
                            return;
                        }

                        try {
                            int statusCode = response.getStatusCode();
                            // Any 2xx status counts as success. Other statuses are only logged
                            // with their code and message, and the stored spreadsheet date is not
                            // changed.
                            if (statusCode != 200 && statusCode / 100 != 2) {
                                Log.i("GeoPlacesService", "Error saving Favorites\nCode: " + statusCode + "\nMsg: " + response.getStatusMessage());
                            } else {
                                String result = response.parseAsString();
                                try {
                                    // The response body may name the spreadsheet with
                                    // "spreadsheetId", and the known id is used when it does not.
                                    // That file's modified date is then stored under
                                    // "FAVORITES_DOT_GSHEET_MODIFIED_DATE".
                                    File resultFile = DriveAuth.getFile(this, driveWrapper, new JSONObject(result).optString("spreadsheetId", sheetFile.getId()));
                                    if (resultFile != null) {
                                        long sheetModifyDate = resultFile.getModifiedTime().getValue();
                                        if (sheetModifyDate != -1L) {
                                            GpsUtils.getAppPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", sheetModifyDate).apply();
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.i("GeoPlacesService", "Error parsing Favorites result:\n" + result);
                                }
                            }
                        } finally {
                            // The HTTP response is disconnected in finally, whether the status was
                            // accepted, logged, or its body failed to parse.
                            response.disconnect();
                        }
                    } catch (IOException ignored) {

                    }
                }
            }
        }
    }

    /**
     * Itinerary version of uploadFavorites. It resolves or creates "itineraries.itr", writes
     * {"ver":1,"itineraries":[{"label","geoPlaces"}]}, and stores the returned modified date.
     * geoPlaces holds the _idata1 column as a string, not a nested object, which is how
     * syncItineraries reads it back.
     */
    public final void pushItineraries(ChatListener driveWrapper) {
        SharedPreferences preferences = GpsUtils.getAppPreferences(this);
        String json = null;
        String encodedDriveId = preferences.getString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", null);
        File itineraryFile;
        if (encodedDriveId != null) {
            // Plain ids are fetched directly. "DriveId:" ids are decoded and replaced by the
            // resource id once the file is found, as the favorites paths do.
            if (!encodedDriveId.startsWith("DriveId:")) {
                itineraryFile = DriveAuth.getFile(this, driveWrapper, encodedDriveId);
            } else {
                String resourceId = DriveId.decodeFromString(encodedDriveId).getResourceId();
                if (resourceId != null) {
                    itineraryFile = DriveAuth.getFile(this, driveWrapper, resourceId);
                    if (itineraryFile != null) {
                        SettingsPrefs.setItinerariesDotItrEncodedDriveId(this, resourceId);
                    }
                } else {
                    itineraryFile = null;
                }
            }
        } else {
            itineraryFile = null;
        }

        // The folder and the file are created if missing, so a first push sets up the remote copy
        // that syncItineraries downloads later.
        if (itineraryFile == null) {
            List folders = DriveAuth.findAppFolders(this, driveWrapper);
            File folder;
            if (folders.size() != 0) {
                folder = (File) folders.get(0);
            } else {
                folder = DriveAuth.createRootFolder(this, driveWrapper);
                if (folder == null) {
                    return;
                }
            }

            List files = DriveAuth.findFiles(this, driveWrapper, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", folder);
            if (files.size() != 0) {
                itineraryFile = (File) files.get(0);
            } else {
                itineraryFile = DriveAuth.createFile(this, driveWrapper, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", folder);
                if (itineraryFile == null) {
                    return;
                }
            }

            SettingsPrefs.setItinerariesDotItrEncodedDriveId(this, itineraryFile.getId());
        }

        // Only the label and stops columns are read, sorted by label ignoring case. For example,
        // "alpha", "Beta", "gamma" keep that order.
        Cursor cursor = this.getContentResolver().query(GeoPlaceColumns.ITINERARIES_URI, new String[]{"_data3", "_idata1"}, null, null, "_data3 COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                JSONArray itineraries = new JSONArray();
                if (cursor.moveToFirst()) {
                    int labelIndex = cursor.getColumnIndexOrThrow("_data3");
                    int geoPlacesIndex = cursor.getColumnIndexOrThrow("_idata1");
                    do {
                        try {
                            // A row that fails to serialize is skipped and the rest are still
                            // written, so one bad row does not block the push.
                            itineraries.put(new JSONObject().put("label", cursor.getString(labelIndex)).put("geoPlaces", cursor.getString(geoPlacesIndex)));
                        } catch (JSONException ignored) {

                        }
                    } while (cursor.moveToNext());
                }

                try {
                    // If the wrapper object cannot be built, json stays null and the remote file
                    // is left unchanged.
                    json = new JSONObject().put("ver", 1).put("itineraries", itineraries).toString();
                } catch (JSONException ignored) {

                }
            } finally {
                cursor.close();
            }
        }

        if (json != null) {
            File updatedFile = DriveAuth.updateFileContent(this, driveWrapper, itineraryFile, json.getBytes());
            if (updatedFile != null) {
                // The new modified date is stored so the next syncItineraries does not import this
                // device's own upload again.
                long fileModifyDate = updatedFile.getModifiedTime().getValue();
                if (fileModifyDate != -1L) {
                    SettingsPrefs.setItinerariesDotItrModifiedDate(this, fileModifyDate);
                }
            }
        }
    }

    /**
     * Builds the spreadsheet grid. Row 0 is the GeoPlace column names followed by the PlaceRecord
     * column names. Each favorite adds its place values, plus its record fields when a record
     * could be read, so such rows can be shorter than the header. It returns null when the query
     * yields no cursor.
     */
    public final ArrayList getFavoritesForUpload() {
        Cursor cursor = this.getContentResolver().query(GeoPlaceColumns.FAVORITES_URI, null, null, null, "_data21 DESC");
        if (cursor != null) {
            ArrayList rows;
            try {
                rows = new ArrayList<>(cursor.getCount());
                ArrayList header = GeoPlace.getColumnNames();
                PlaceRecord.addColumnNames(header);
                rows.add(header);
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    do {
                        ArrayList row = new GeoPlace.Builder(cursor).build().toRowValues();
                        PlaceRecord favorite = PlaceRecord.fromCursor(cursor);
                        if (favorite != null) {
                            favorite.appendFields(row);
                        }
                        rows.add(row);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return rows;
        }
        return null;
    }

    /**
     * Disabling is only completed when SettingsPrefs reports sync as off. Then the credential
     * state is cleared and error code 0 is sent, and otherwise -1 is sent with credentials kept.
     * In both cases the stored modified dates are reset.
     */
    public final void disableSync(Integer requestCode) {
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        if (requestCode != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
        }

        if (!SettingsPrefs.isSyncEnabled(this)) {
            DriveAuth.clearCredentialState(this);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", 0);
        } else {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", -1);
        }

        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", "");
        // Resetting to -1 makes any real remote date count as newer, so the first sync after
        // turning sync on again imports the remote file instead of skipping it.
        SettingsPrefs.setFavoritesDotWayModifiedDate(this, -1L);
        GpsUtils.getAppPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", -1L).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Itinerary version of disableSync. It checks the same isSyncEnabled setting and clears the
     * same credential state, but resets only the itineraries modified date.
     */
    public final void disableSyncItineraries(Integer requestCode) {
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        if (requestCode != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
        }

        if (!SettingsPrefs.isSyncEnabled(this)) {
            DriveAuth.clearCredentialState(this);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", 0);
        } else {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", -1);
        }

        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", "");
        SettingsPrefs.setItinerariesDotItrModifiedDate(this, -1L);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes favorites to "Favorites.csv" in the external cache directory, 28 columns in the order
     * the 28-column import layout reads. The broadcast carries the absolute path, or "" when
     * writing failed or the query returned no cursor.
     */
    public final void exportCsv() {
        java.io.File file;
        try {
            file = new java.io.File(this.getExternalCacheDir(), "Favorites.csv");
            CsvListWriter csvWriter = new CsvListWriter(new OutputStreamWriter(GpsUtils.openOutputStream(file.getAbsoluteFile()), StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE);
            Cursor cursor;
            try {
                // Column positions here match the indices importCsv uses. For example, Lat and Lng
                // at 14 and 15 are the two required numeric columns, and Folder at 27 exists only
                // in the 28-column layout.
                String[] header = {"Label", "Addr", "BldgNum", "Street", "PostalBox", "Neighborhood", "City", "Region", "PostalCode", "Country", "Phone", "PlaceId", "PoiId", "Attributions", "Lat", "Lng", "Lat2", "Lng2", "Url", "UriIcon", "IconColor", "Created", "Modified", "Notes", "Avoid", "AvoidRadius", "MinZoom", "Folder"};
                csvWriter.writeHeader(header);
                cursor = this.getContentResolver().query(GeoPlaceColumns.FAVORITES_URI, null, null, null, "_data21 DESC");
                if (cursor != null) {
                    try {
                        if (GpsUtils.moveToFirstSafely(cursor)) {
                            do {
                                GeoPlace place = new GeoPlace.Builder(cursor).build();
                                LatLon location = place.location;
                                // PlaceRecord.fromCursor can return null. The record columns are
                                // then written as null, while the place columns still come from
                                // the row.
                                PlaceRecord favorite = PlaceRecord.fromCursor(cursor);
                                Double lat = location.latitude;
                                Double lng = location.longitude;
                                LatLon location2 = place.location2;
                                Double lat2 = location2 == null ? null : location2.latitude;
                                Double lng2 = location2 == null ? null : location2.longitude;
                                Uri url = place.url;
                                String urlString = url == null ? null : url.toString();
                                String drawable = favorite == null ? null : favorite.drawable;
                                Integer color = favorite == null ? null : favorite.color;
                                Long dateCreated = favorite == null ? null : favorite.dateCreated;
                                Long dateModified = favorite == null ? null : favorite.dateModified;
                                String notes = favorite == null ? null : favorite.notes;
                                Boolean avoid = favorite == null ? null : favorite.avoid;
                                Double avoidRadius = favorite == null ? null : favorite.avoidRadius;
                                Double minZoom = favorite == null ? null : favorite.minZoom;
                                String folder;
                                String rawFolder;
                                // The folder name is trimmed on export, as importCsv trims it on
                                // import, so spaces around a name do not create a second folder
                                // after a round trip.
                                if (favorite != null && (rawFolder = favorite.folder) != null) {
                                    folder = rawFolder.trim();
                                } else {
                                    folder = null;
                                }

                                Object[] values = {place.label, place.address, place.buildingNumber, place.street, place.postalBox, place.neighborhood, place.city, place.region, place.postalCode, place.country, place.phone, place.placeId, place.poiId, place.attributions, lat, lng, lat2, lng2, urlString, drawable, color, dateCreated, dateModified, notes, avoid, avoidRadius, minZoom, folder};
                                // Values are turned into strings one by one, with null kept as
                                // null rather than the text "null". Numbers use their toString, so
                                // times stay plain long values.
                                String[] row = new String[28];
                                for (int index = 0; index < 28; index++) {
                                    Object value = values[index];
                                    row[index] = value != null ? value.toString() : null;
                                }
                                csvWriter.write(row);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                // The writer is closed in finally, whether or not the query succeeded, so the file
                // handle is released on both paths.
                csvWriter.close();
            }

            // With no cursor the file still exists but holds only the header. Reporting null makes
            // the receiver see "", the same as a failed export.
            if (cursor == null) {
                file = null;
            }
        } catch (IOException e) {
            file = null;
        }

        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        if (file == null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", "");
        } else {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", file.getAbsolutePath());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts with the default error message and counts of -1, which stay that way when the Uri is
     * null or the header is rejected. Once a valid header is read, counts start at 0 and the
     * message is cleared after the last row. Read or CSV errors replace the message with one that
     * includes the exception text.
     */
    public final void importCsv(Uri uri) {
        String errorMessage = this.getString(2132018984);
        int totalRows = -1;
        int inserted = -1;
        int merged = -1;
        if (uri != null) {
            try {
                InputStream stream = this.getContentResolver().openInputStream(uri);
                if (stream != null) {
                    try {
                        CsvListReader csvReader = new CsvListReader(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)), CsvPreference.STANDARD_PREFERENCE);
                        try {
                            // The first line is consumed as the header. Its cell count, not its
                            // names, picks the layout, so reordered columns are not detected.
                            String[] header = csvReader.getHeader(true);
                            // Accepted layouts: 24, 26, 27 or 28 columns (older exports lack the trailing columns).
                            if (header != null && (header.length == 24 || header.length == 26 || header.length == 27 || header.length == 28)) {
                                int length = header.length;
                                CellProcessor[] processors;
                                if (length == 24) {
                                    // Columns 14 and 15 use ParseDouble without Optional, so an
                                    // empty or non-numeric coordinate throws a SuperCsvException.
                                    // That ends the whole import with the error message, while
                                    // rows inserted before it stay.
                                    processors = new CellProcessor[]{
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim())};
                                } else if (length == 26) {
                                    // The 26-column layout adds Avoid as an optional boolean at 24
                                    // and AvoidRadius as an optional double at 25 to the 24 base
                                    // columns.
                                    processors = new CellProcessor[]{
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new ParseBool()), new Optional(new ParseDouble())};
                                } else if (length == 27) {
                                    // The 27-column layout adds MinZoom as an optional double at
                                    // 26.
                                    processors = new CellProcessor[]{
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new ParseBool()), new Optional(new ParseDouble()), new Optional(new ParseDouble())};
                                } else {
                                    // The 28-column layout adds Folder as an optional trimmed
                                    // string at 27, matching the header exportCsv writes.
                                    processors = new CellProcessor[]{
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new ParseBool()), new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim())};
                                }

                                inserted = 0;
                                merged = 0;
                                totalRows = 0;
                                // totalRows counts every data line read, skipped ones included.
                                // With 10 lines of which 2 have the wrong cell count, totalRows is
                                // 10, and inserted plus merged is at most 8.
                                while (csvReader.read() != null) {
                                    totalRows++;
                                    // Rows whose cell count differs from the header are logged and
                                    // skipped, not padded. The processors array must match the
                                    // cell count exactly.
                                    if (csvReader.length() == length) {
                                        List row = csvReader.executeProcessors(processors);
                                        GeoPlace.Builder builder = new GeoPlace.Builder();
                                        builder.setLabel((String) row.get(0));
                                        builder.setAddress((String) row.get(1));
                                        builder.setBuildingNumber((String) row.get(2));
                                        builder.setStreet((String) row.get(3));
                                        builder.setPostalBox((String) row.get(4));
                                        builder.setNeighborhood((String) row.get(5));
                                        builder.setCity((String) row.get(6));
                                        builder.setRegion((String) row.get(7));
                                        builder.setPostalCode((String) row.get(8));
                                        builder.setCountry((String) row.get(9));
                                        builder.setPhone((String) row.get(10));
                                        builder.setPlaceId((String) row.get(11));
                                        builder.setPoiId((String) row.get(12));
                                        builder.setAttributions((String) row.get(13));
                                        // setLocation gets the required coordinates. location2 is
                                        // set only when both optional second coordinates parsed,
                                        // so a lone Lat2 is dropped.
                                        builder.setLocation((Double) row.get(14), (Double) row.get(15));
                                        builder.setUrl((String) row.get(18));
                                        Double lat2 = (Double) row.get(16);
                                        Double lng2 = (Double) row.get(17);
                                        if (lat2 != null && lng2 != null) {
                                            double lat2Value = lat2;
                                            double lng2Value = lng2;
                                            builder.location2 = new LatLon(lat2Value, lng2Value);
                                        }

                                        // An empty UriIcon cell falls back to a fixed drawable
                                        // resource name. It is stored as text, the same way
                                        // importFavoritesV1 stores the drawable name.
                                        String drawable = (String) row.get(19);
                                        if (TextUtils.isEmpty(drawable)) {
                                            drawable = "com.albetia.smarttruckroute4.debug:drawable/ic_local_star_black_24dp";
                                        }

                                        // This default color stays when IconColor is empty or not
                                        // an integer. Integer.parseInt(null) also throws
                                        // NumberFormatException, so an empty cell takes the same
                                        // fallback.
                                        int color = -16777216;
                                        try {
                                            color = Integer.parseInt((String) row.get(20));
                                        } catch (NumberFormatException ignored) {

                                        }

                                        // BigDecimal accepts forms a spreadsheet may write, such
                                        // as "1.7E+12", and longValue drops any fraction, giving
                                        // 1700000000000. An empty cell gives null, so the
                                        // constructor throws NullPointerException and the current
                                        // time is used.
                                        long dateCreated;
                                        try {
                                            String created = (String) row.get(21);
                                            dateCreated = new BigDecimal(created).longValue();
                                        } catch (NumberFormatException | NullPointerException e) {
                                            dateCreated = System.currentTimeMillis();
                                        }

                                        // A missing or unreadable Modified value copies
                                        // dateCreated, so a row without dates gets equal created
                                        // and modified times.
                                        long dateModified;
                                        try {
                                            String modified = (String) row.get(22);
                                            dateModified = new BigDecimal(modified).longValue();
                                        } catch (NumberFormatException | NullPointerException e) {
                                            dateModified = dateCreated;
                                        }

                                        Boolean avoid;
                                        // The layout length decides which optional columns exist.
                                        // Above 25 means Avoid and AvoidRadius, above 26 adds
                                        // MinZoom, and above 27 adds Folder. Empty cells or
                                        // missing columns default to false, -1.0, -1.0 and "".
                                        if (length > 25) {
                                            avoid = (Boolean) row.get(24);
                                        } else {
                                            avoid = null;
                                        }
                                        if (avoid == null) {
                                            avoid = Boolean.FALSE;
                                        }

                                        Double avoidRadius;
                                        if (length > 25) {
                                            avoidRadius = (Double) row.get(25);
                                        } else {
                                            avoidRadius = null;
                                        }
                                        if (avoidRadius == null) {
                                            avoidRadius = -1.0;
                                        }

                                        Double minZoom;
                                        if (length > 26) {
                                            minZoom = (Double) row.get(26);
                                        } else {
                                            minZoom = null;
                                        }
                                        if (minZoom == null) {
                                            minZoom = -1.0;
                                        }

                                        String folder;
                                        if (length > 27) {
                                            folder = (String) row.get(27);
                                        } else {
                                            folder = null;
                                        }
                                        if (folder == null) {
                                            folder = "";
                                        }

                                        ContentResolver contentResolver = this.getContentResolver();
                                        GeoPlace place = builder.build();
                                        String notes = (String) row.get(23);
                                        boolean avoidValue = avoid;
                                        double avoidRadiusValue = avoidRadius;
                                        double minZoomValue = minZoom;
                                        // CSV rows go to PLACES_URI with the favorite JSON, not
                                        // through FAVORITES_IMPORT_URI. The row id in the returned
                                        // URI and its "was_update" flag decide how the row is
                                        // counted.
                                        Uri insertedUri = contentResolver.insert(GeoPlaceColumns.PLACES_URI, place.toContentValues(new PlaceRecord(-1L, drawable, color, dateCreated, dateModified, notes, avoidValue, avoidRadiusValue, minZoomValue, folder.trim()).toJson().toString()));
                                        if (insertedUri != null && ContentUris.parseId(insertedUri) != -1L) {
                                            // A returned URI with was_update=1 counts as merged
                                            // into an existing row, and any other valid id counts
                                            // as newly inserted. A null URI or id -1 counts as
                                            // neither.
                                            if ("1".equals(insertedUri.getQueryParameter("was_update"))) {
                                                merged++;
                                            } else {
                                                inserted++;
                                            }
                                        }
                                    } else {
                                        Log.w("CSV_Import", "Mismatch number of columns at row " + totalRows);
                                    }
                                }
                                // Reached only when the header was accepted and every row was read
                                // without an exception, so a null message tells the receiver the
                                // import finished.
                                errorMessage = null;
                            }
                        } finally {
                            csvReader.close();
                        }
                    } finally {
                        stream.close();
                    }
                }
            } catch (SuperCsvException | IOException e) {
                // The message includes the exception text. The counts keep whatever they reached,
                // so partial progress is still reported alongside the error.
                errorMessage = this.getString(2132018983, e.getMessage());
            }
        }

        // The result always has all four extras. Counts of -1 mean no valid header was read, and a
        // non-null message means the import did not finish.
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_import_csv", inserted)
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_import_csv_merged", merged)
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_import_csv_total_rows", totalRows)
                .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_import_csv_error_msg", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * With sync on, remote favorites are imported first. The place and favorite JSON are then
     * inserted, and if no id comes back, the existing row for the place's key gets the favorite
     * instead. An earlier row with a different id is cleared, and the stored place is read back.
     * Finally the result is broadcast and the favorites are uploaded.
     */
    public final void insertFavorite(long previousGeoPlaceId, GeoPlace place, PlaceRecord favorite) {
        ChatListener driveWrapper;
        if (SettingsPrefs.isUseSyncFavorites(this)) {
            driveWrapper = DriveAuth.createDriveWrapper(this);
            if (driveWrapper.isConnected()) {
                this.downloadFavorites("favorites2.way", driveWrapper);
            }
        } else {
            driveWrapper = null;
        }

        ContentResolver contentResolver = this.getContentResolver();
        String favoriteJson = favorite.toJson().toString();
        GeoPlace resultPlace = place;
        ContentValues values = place.toContentValues(favoriteJson);
        Uri uri;
        try {
            // A full database sends the error broadcast and returns before any result broadcast or
            // upload, even if the download above already imported remote changes.
            uri = contentResolver.insert(GeoPlaceColumns.FAVORITES_URI, values);
        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
            return;
        }

        long geoPlaceId;
        // The new row id is the URI's last path segment. A null URI, a null segment, or a
        // non-numeric one leaves -1, which triggers the lookup below.
        if (uri != null) {
            geoPlaceId = -1L;
            try {
                String lastPathSegment = uri.getLastPathSegment();
                Objects.requireNonNull(lastPathSegment);
                geoPlaceId = Long.parseLong(lastPathSegment);
            } catch (NumberFormatException | NullPointerException ignored) {

            }
        } else {
            geoPlaceId = -1L;
        }

        // Insert did not yield an id: look up the existing place and mark it as favorite.
        if (geoPlaceId == -1L) {
            // The lookup by place key uses the same query as queryFavorite, so it finds the row
            // the failed insert matched, using its _id and _data20 columns.
            Cursor cursor = contentResolver.query(GeoPlaceColumns.PLACES_URI.buildUpon().appendQueryParameter("PARAM_FAVORITE", place.getKey()).build(), new String[]{"_id", "_data20"}, null, null, null);
            if (cursor != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(cursor)) {
                        // Without a readable favorite record, the id is taken from the first
                        // non-null "_id" column. Otherwise the record's own id is used.
                        PlaceRecord existing = PlaceRecord.fromCursor(cursor);
                        if (existing == null) {
                            String[] columnNames = cursor.getColumnNames();
                            for (int index = 0; index < columnNames.length; index++) {
                                if (!cursor.isNull(index) && "_id".equals(columnNames[index])) {
                                    geoPlaceId = cursor.getLong(index);
                                    break;
                                }
                            }
                        } else {
                            geoPlaceId = existing.id;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            if (geoPlaceId != -1L) {
                Uri favoriteUri = GeoPlaceColumns.PLACES_URI.buildUpon().appendPath(Long.toString(geoPlaceId)).appendQueryParameter("PARAM_FAVORITE", "1").build();
                ContentValues favoriteValues = new ContentValues(1);
                favoriteValues.put("_data20", favorite.toJson().toString());
                try {
                    // Zero updated rows sets the id back to -1. The broadcast then reports that
                    // the favorite was not stored, while the original place is still echoed.
                    if (contentResolver.update(favoriteUri, favoriteValues, null, null) == 0) {
                        geoPlaceId = -1L;
                    }
                } catch (SQLiteFullException e) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
                    return;
                }
            }
        }

        // Clears the favorite on the row the caller had before when the favorite now lives on
        // another row. Previous 12 and new 15 clears row 12. Equal ids, or -1 on either side,
        // change nothing.
        if (geoPlaceId != -1L && previousGeoPlaceId != -1L && previousGeoPlaceId != geoPlaceId) {
            Uri previousUri = GeoPlaceColumns.PLACES_URI.buildUpon().appendPath(Long.toString(previousGeoPlaceId)).appendQueryParameter("PARAM_FAVORITE", "0").build();
            try {
                contentResolver.update(previousUri, null, null, null);
            } catch (SQLiteFullException e) {
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
                return;
            }
        }

        if (geoPlaceId != -1L) {
            // Reads the row back so the broadcast carries the place as stored, including fields
            // the provider may have merged. If the read finds nothing, the passed-in place is
            // sent.
            Cursor cursor = contentResolver.query(GeoPlaceColumns.PLACES_URI.buildUpon().appendPath(Long.toString(geoPlaceId)).build(), null, null, null, null);
            if (cursor != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(cursor)) {
                        resultPlace = new GeoPlace.Builder(cursor).build();
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", geoPlaceId);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", resultPlace);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The upload depends only on the connection captured before the insert, not on the id, so
        // it also runs when the result id is -1.
        if (driveWrapper != null && driveWrapper.isConnected()) {
            this.uploadFavorites(driveWrapper);
        }
    }

    /**
     * The itinerary JSON is built as in updateItinerary, with _data3 as the label and _idata1 as
     * the stops. overwrite adds _idata3=true for the provider. A null URI or id -1 gives code 500,
     * id -2 gives 409, and other ids give 200.
     */
    public final void insertItinerary(String label, ArrayList places, boolean overwrite) {
        try {
            JSONObject itinerary = new JSONObject();
            itinerary.put("start", ((GeoPlace) places.get(0)).toJson());
            JSONArray destinations = new JSONArray();
            for (int index = 1; index < places.size(); index++) {
                destinations.put(((GeoPlace) places.get(index)).toJson());
            }

            itinerary.put("destinations", destinations);
            ContentValues values = new ContentValues(2);
            values.put("_data3", label);
            values.put("_idata1", itinerary.toString());
            if (overwrite) {
                values.put("_idata3", Boolean.TRUE);
            }

            Uri uri = this.getContentResolver().insert(GeoPlaceColumns.ITINERARIES_URI, values);
            if (uri == null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
                return;
            }

            // The outcome is read from the id the provider puts in the returned URI, not from an
            // exception, so the negative ids checked below must be handled before treating it as
            // success.
            long itineraryId = ContentUris.parseId(uri);
            // -2 means an itinerary with this label already exists.
            if (itineraryId == -2L) {
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                return;
            }

            if (itineraryId == -1L) {
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
                return;
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
        } catch (JSONException ignored) {

        } catch (SQLiteFullException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Posts {"Action":"optimize","Route":[{"id","lat","lon"}]} keyed by getKey. It expects
     * {"status":"200","message":[{"id"}...]} back, and the returned ids are mapped to the original
     * places in the new order. Unknown ids are dropped. Two places with the same key share one map
     * entry, so the later one is used.
     */
    public final void optimizeRoute(ArrayList places) {
        try {
            JSONObject request = new JSONObject();
            request.put("Action", "optimize");
            JSONArray route = new JSONArray();
            HashMap placesById = new HashMap<>(places.size());
            Iterator iterator = places.iterator();
            while (iterator.hasNext()) {
                GeoPlace place = (GeoPlace) iterator.next();
                String key = place.getKey();
                LatLon location = place.location;
                route.put(new JSONObject().put("id", key).put("lat", location.latitude).put("lon", location.longitude));
                placesById.put(key, place);
            }

            request.put("Route", route);
            HttpFetcher fetcher = new HttpFetcher();
            fetcher.addUrl("https://routes.example/optimize/api.php");
            fetcher.headers.entries.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            fetcher.post = true;
            fetcher.body = request.toString();
            // These fetcher timeouts bound how long the job waits, because the request runs on the
            // service's single work thread and blocks later queued items.
            fetcher.connectTimeout = 500;
            fetcher.readTimeout = 6000;
            fetcher.doInput = true;
            fetcher.responseValidator = new EventContext(17);
            // If execute returns false, no broadcast is sent at all. Receivers waiting for an
            // ordered list must cope with getting no reply.
            if (fetcher.execute()) {
                JSONObject response = new JSONObject(fetcher.getText());
                // status is compared as text. getString also turns a numeric 200 into "200", so
                // both forms pass. Any other status sends the server's "message" text as an
                // exception on the error action.
                if (response.getString("status").equals("200")) {
                    JSONArray message = response.getJSONArray("message");
                    int length = message.length();
                    // An empty "message" array produces an empty list, not an error. The ordered
                    // list can also be shorter than the input when ids are unknown.
                    if (length > 0) {
                        ArrayList ordered = new ArrayList<>(length);
                        for (int index = 0; index < length; index++) {
                            GeoPlace place = (GeoPlace) placesById.get(message.getJSONObject(index).getString("id"));
                            if (place != null) {
                                ordered.add(place);
                            }
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", ordered));
                        return;
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", new ArrayList<>()));
                    return;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", new Exception(response.getString("message"))));
            }
        } catch (JSONException | NullPointerException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * The place's key, passed as PARAM_FAVORITE on the places URI, is used to find a matching row.
     * The broadcast gives that row's id and favorite record: a null record with a valid id means
     * the place exists but is not a favorite, and -1 means no row. Nothing is sent when the query
     * returns no cursor.
     */
    public final void queryFavorite(GeoPlace place) {
        Uri uri = GeoPlaceColumns.PLACES_URI.buildUpon().appendQueryParameter("PARAM_FAVORITE", place.getKey()).build();
        Cursor cursor = this.getContentResolver().query(uri, new String[]{"_id", "_data20"}, null, null, null);
        if (cursor != null) {
            try {
                Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
                long geoPlaceId = -1L;
                PlaceRecord favorite = null;
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    favorite = PlaceRecord.fromCursor(cursor);
                    if (favorite == null) {
                        // Without a favorite record, the id comes from the first non-null "_id"
                        // column, as in insertFavorite.
                        String[] columnNames = cursor.getColumnNames();
                        for (int index = 0; index < columnNames.length; index++) {
                            if (!cursor.isNull(index) && "_id".equals(columnNames[index])) {
                                geoPlaceId = cursor.getLong(index);
                                break;
                            }
                        }
                    } else {
                        geoPlaceId = favorite.id;
                    }
                }

                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", geoPlaceId);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Counts favorites whose record has avoid set, reading only _id and _data20. Rows with no
     * readable record are not counted, and a missing cursor still broadcasts 0.
     */
    public final void queryFavoriteAvoidCount() {
        Cursor cursor = this.getContentResolver().query(GeoPlaceColumns.FAVORITES_URI, new String[]{"_id", "_data20"}, null, null, null);
        int avoidCount = 0;
        if (cursor != null) {
            try {
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    do {
                        PlaceRecord favorite = PlaceRecord.fromCursor(cursor);
                        if (favorite != null && favorite.avoid) {
                            avoidCount++;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count", avoidCount));
    }

    /**
     * Returns only the favorite record, which may be null, together with the caller's adapter
     * position. No row id is included, unlike queryFavorite.
     */
    public final void queryFavoriteAtPosition(GeoPlace place, long adapterPosition) {
        Uri uri = GeoPlaceColumns.PLACES_URI.buildUpon().appendQueryParameter("PARAM_FAVORITE", place.getKey()).build();
        Cursor cursor = this.getContentResolver().query(uri, new String[]{"_id", "_data20"}, null, null, null);
        if (cursor != null) {
            try {
                Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
                PlaceRecord favorite = GpsUtils.moveToFirstSafely(cursor) ? PlaceRecord.fromCursor(cursor) : null;
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_adapter_position", adapterPosition);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The "COUNT" path returns the count in the first column of the first row. No broadcast is
     * sent when the cursor is null or empty.
     */
    public final void queryFavoritesCount() {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(GeoPlaceColumns.FAVORITES_URI, "COUNT");
            cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && GpsUtils.moveToFirstSafely(cursor)) {
                long favoritesCount = cursor.getLong(0);
                Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorites_count", favoritesCount);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The bounds go in as four query parameters: south and west from the south-west corner, north
     * and east from the north-east corner. Matching favorites are kept in inBoundsFavorites, and
     * only their number is broadcast.
     */
    public final void queryFavoritesInBounds(LatLonBounds bounds) {
        Uri uri = GeoPlaceColumns.FAVORITES_URI.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southWest.latitude)).appendQueryParameter("PARAM_WEST", Double.toString(bounds.southWest.longitude)).appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northEast.latitude)).appendQueryParameter("PARAM_EAST", Double.toString(bounds.northEast.longitude)).build();
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                ArrayList favorites = new ArrayList<>();
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    do {
                        // Each pair keeps the place and its record from the same cursor row. The
                        // record may be null when the row has no readable favorite data.
                        favorites.add(new Pair<>(new GeoPlace.Builder(cursor).build(), PlaceRecord.fromCursor(cursor)));
                    } while (cursor.moveToNext());
                }

                synchronized (lock) {
                    ArrayList previous = GeoPlacesJobIntentService.inBoundsFavorites;
                    if (previous != null) {
                        // The old list is emptied before the new one is published, so code still
                        // holding the old reference stops seeing stale favorites.
                        previous.clear();
                    }
                    GeoPlacesJobIntentService.inBoundsFavorites = favorites;
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service")).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorites_in_bounds_count", favorites.size()));
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as queryFavoritesCount, on the history "COUNT" path, with the count in the
     * first column.
     */
    public final void queryHistoryCount() {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(GeoPlaceColumns.HISTORY_URI, "COUNT");
            cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && GpsUtils.moveToFirstSafely(cursor)) {
                long historyCount = cursor.getLong(0);
                Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_history_count", historyCount);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The error fields are first filled from DriveAuth as they stand after createDriveWrapper. If
     * connected, favorites are downloaded, uploaded when that left error code 0, and the fields
     * are refreshed. If not, the pending intent from DriveAuth is attached and the stored dates
     * are reset.
     */
    public final void sync(Integer requestCode) {
        ChatListener driveWrapper = DriveAuth.createDriveWrapper(this);
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        if (requestCode != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
        }

        if (driveWrapper.isConnected()) {
            this.downloadFavorites("favorites2.way", driveWrapper);
            // errorCode is checked before uploading, so a failed download does not replace the
            // remote file with local data that lacks the remote changes.
            if (DriveAuth.errorCode == 0 && driveWrapper.isConnected()) {
                this.uploadFavorites(driveWrapper);
            }
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        } else {
            // The stored modified dates are set to -1 here, so that once a later sync connects,
            // the remote file counts as newer and is imported.
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
            SettingsPrefs.setFavoritesDotWayModifiedDate(this, -1L);
            GpsUtils.getAppPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", -1L).apply();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Downloads and imports favorites without uploading. Version 1 reads the legacy file with no
     * date check, and any other value reads "favorites2.way" with it. The DriveAuth error state is
     * broadcast either way.
     */
    public final void syncDown(int favoritesVersion) {
        String fileName = favoritesVersion == 1 ? "favorites.way" : "favorites2.way";
        ChatListener driveWrapper = DriveAuth.createDriveWrapper(this);
        if (driveWrapper.isConnected()) {
            this.downloadFavorites(fileName, driveWrapper);
        }

        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Itinerary version of sync, with the download written inline. It finds the remote file,
     * imports it if newer, pushes the local itineraries if no error occurred, and reports
     * DriveAuth's error state. If not connected, the pending intent is attached and the stored
     * date reset.
     */
    public final void syncItineraries(Integer requestCode) {
        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        if (requestCode != null) {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
        }

        ChatListener driveWrapper = DriveAuth.createDriveWrapper(this);
        if (driveWrapper.isConnected()) {
            SharedPreferences preferences = GpsUtils.getAppPreferences(this);
            File itineraryFile = null;
            String encodedDriveId = preferences.getString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", null);
            if (encodedDriveId != null) {
                if (encodedDriveId.startsWith("DriveId:")) {
                    String resourceId = DriveId.decodeFromString(encodedDriveId).getResourceId();
                    if (resourceId != null) {
                        itineraryFile = DriveAuth.getFile(this, driveWrapper, resourceId);
                        if (itineraryFile != null) {
                            SettingsPrefs.setItinerariesDotItrEncodedDriveId(this, resourceId);
                        }
                    }
                } else {
                    itineraryFile = DriveAuth.getFile(this, driveWrapper, encodedDriveId);
                }
            }

            // Leaving this block with break skips the import but still reaches the push below.
            // pushItineraries then creates the missing folder or file.
            download:
            {
                if (itineraryFile == null) {
                    List folders = DriveAuth.findAppFolders(this, driveWrapper);
                    if (folders.size() == 0) {
                        break download;
                    }

                    List files = DriveAuth.findFiles(this, driveWrapper, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", (File) folders.get(0));
                    if (files.size() == 0) {
                        break download;
                    }

                    itineraryFile = (File) files.get(0);
                    SettingsPrefs.setItinerariesDotItrEncodedDriveId(this, itineraryFile.getId());
                }

                // A missing modified time falls back to the current clock, which counts as newer
                // than the stored date, so the file is imported.
                long fileModifiedDate = System.currentTimeMillis();
                DateTime modifiedTime = itineraryFile.getModifiedTime();
                if (modifiedTime != null) {
                    fileModifiedDate = modifiedTime.getValue();
                }

                long itinerariesDotItrModifiedDate = -1L;
                try {
                    // A preference stored under another type is treated as -1, so the remote file
                    // is imported instead of the sync failing.
                    itinerariesDotItrModifiedDate = GpsUtils.getAppPreferences(this).getLong("ITINERARIES_DOT_ITR_MODIFIED_DATE", -1L);
                } catch (ClassCastException ignored) {

                }

                // Import only when the remote file's modified time is later than the last one
                // recorded. The stored date is updated after the import, so a failed or empty
                // download is retried on the next sync.
                if (fileModifiedDate != -1L && fileModifiedDate > itinerariesDotItrModifiedDate) {
                    String content = DriveAuth.downloadFileContent(this, driveWrapper, itineraryFile);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            // One ContentValues is cleared and refilled for each itinerary, so a
                            // field from an earlier item cannot carry into the next insert.
                            ContentValues values = new ContentValues(2);
                            JSONArray itineraries = new JSONObject(content).getJSONArray("itineraries");
                            int length = itineraries.length();
                            for (int index = 0; index < length; index++) {
                                try {
                                    JSONObject itinerary = itineraries.getJSONObject(index);
                                    String label = itinerary.getString("label");
                                    // geoPlaces is stored as the raw string pushItineraries wrote,
                                    // going straight back into _idata1 without parsing.
                                    String geoPlaces = itinerary.getString("geoPlaces");
                                    values.clear();
                                    values.put("_data3", label);
                                    values.put("_idata1", geoPlaces);
                                    Uri uri = this.getContentResolver().insert(GeoPlaceColumns.ITINERARIES_URI, values);
                                    if (uri != null) {
                                        long itineraryId = ContentUris.parseId(uri);
                                        int insertResult = itineraryId < 0L ? -1 : itineraryId == 0L ? 0 : 1;
                                    }
                                } catch (JSONException ignored) {

                                }
                            }
                            // The date is recorded after the loop, even when single items were
                            // skipped for bad JSON. A failure to parse the whole file or a full
                            // database leaves the old date.
                            SettingsPrefs.setItinerariesDotItrModifiedDate(this, fileModifiedDate);
                        } catch (JSONException ignored) {

                        } catch (SQLiteFullException e) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("com.albetia.smarttruckroute4.au.broadcast.error")).putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
                        }
                    }
                }
            }

            // The local itineraries, now merged with the imported ones, are pushed only when the
            // import left error code 0, so a failed download does not overwrite the remote file.
            if (DriveAuth.errorCode == 0 && driveWrapper.isConnected()) {
                this.pushItineraries(driveWrapper);
            }
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        } else {
            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
            SettingsPrefs.setItinerariesDotItrModifiedDate(this, -1L);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uploads local favorites without importing first, then broadcasts DriveAuth's error state.
     * When the wrapper is not connected, nothing is uploaded but the broadcast is still sent.
     */
    public final void syncUp() {
        ChatListener driveWrapper = DriveAuth.createDriveWrapper(this);
        if (driveWrapper.isConnected()) {
            this.uploadFavorites(driveWrapper);
        }

        Intent intent = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveAuth.errorCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveAuth.errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
