/*
 * Runs queued trip-statistics jobs in the background. Each static enqueue helper packs an action
 * string and its extras into an Intent, and onHandleWork dispatches on that action. The handlers
 * read or write ELD records, per-region distances, telemetry points and pending reports through
 * the app's content provider, then usually report back with a local broadcast. Stored telemetry
 * points are posted to a collection server in JSON batches grouped by session, at most about once
 * a minute, and posted rows are marked and pruned. Odometer totals and the last location are
 * mirrored to files in a Google Drive app folder, and the ids of those files are cached in app
 * preferences. Static fields hold state that all jobs in the process share, and the two lists are
 * guarded by their own locks.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import androidx.core.app.JobIntentService;

import events.EventContext;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentActivity;

import app.map.HttpFetcher;
import app.map.NameValuePair;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;

import app.route.RouteRepository;
import app.route.TripStatContract;
import app.route.GeoBorderColumns;

import app.util.Checksums;

import java.util.Collections;
import java.util.Objects;

import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.map.util.DriveAuth;
import app.map.util.GpsUtils;

import app.drive.ChatListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A JobIntentService runs each enqueued Intent one at a time on a worker thread, so onHandleWork
 * and the helpers it calls may block on provider queries and network calls.
 */
public class TripStatsJobIntentService extends JobIntentService {
	/**
	 * Created lazily by insertTelemetry on the first stored point and then kept for the life of
	 * the process. Every telemetry row written in that time carries the same id, which is how the
	 * query and upload code later split rows into sessions.
	 */
	public static String trackingSessionId;

	/**
	 * Guards telemetryBatches: both the rebuild in the query_telemetry handler and
	 * clearTelemetryBatches hold it while they change the list.
	 */
	public static final Object telemetryLock = new Object();
	/**
	 * Guards cachedPermissions, which the add, remove and list user handlers replace as a whole
	 * while holding this lock.
	 */
	public static final Object permissionsLock = new Object();
	/**
	 * Minimum gap between telemetry upload attempts, compared against
	 * SystemClock.elapsedRealtimeNanos, which keeps counting through sleep and is not affected by
	 * wall-clock changes.
	 */
	public static final long TELEMETRY_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(60);

	/**
	 * Set by postTelemetryBatch just before each request, whether or not the request succeeds. A
	 * starting value of zero lets the first stored point after process start trigger an upload
	 * check.
	 */
	public static long lastTelemetryNanos = 0L;
	/**
	 * Rebuilt by the query_telemetry handler from the last 48 hours of points. Each inner list is
	 * one run of consecutive rows that share a tracking session id.
	 */
	public static final ArrayList<List<LatLng>> telemetryBatches = new ArrayList<>();
	/**
	 * A raw list holding whatever DriveAuth.listSharedUsers returned for the location file, most
	 * recently from the add, remove or list users handler.
	 */
	public static final ArrayList cachedPermissions = new ArrayList();

	/**
	 * Empties every inner batch before dropping the list itself, so any code still holding a
	 * reference to an old batch also sees it empty.
	 */
	public static void clearTelemetryBatches() {
		synchronized (telemetryLock) {
			for (List<LatLng> batch : telemetryBatches) {
				batch.clear();
			}
			telemetryBatches.clear();
		}
	}

	/// <summary>
	/// Creates request intent to query ELD records
	/// </summary>
	public static void enqueueQueryEld(@NonNull Context context, long timestampFrom, long timestamp) {
		// Uses the application context so the queued work keeps no reference to the caller's own
		// component.
		context = context.getApplicationContext();
		Intent intent = UiHelpers.createIntent(context, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.query_eld");
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp_from", timestampFrom);
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", timestamp);
		// Every enqueue helper in this class passes the same job id, so all these jobs go through
		// one JobIntentService queue and run in order.
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	/// <summary>
	/// Creates request intent to write ELD record
	/// </summary>
	public static void enqueueInsertEld(@NonNull Context context, Double latitude, Double longitude, long timestamp, int eldStatus) {
		// Latitude and longitude are optional. When either one is null its extra is left out, and
		// the handler then stores the record without coordinates or a region lookup.
		context = context.getApplicationContext();
		Intent intent = UiHelpers.createIntent(context, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_eld");
		if (latitude != null) intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat", latitude);
		if (longitude != null) intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon", longitude);
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", timestamp);
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_eld", eldStatus);
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	@Override
	public final void onHandleWork(@NonNull Intent intent) {
		// A null or unknown action matches none of the branches, so the job finishes without doing
		// anything.
		final String action = intent.getAction();
		if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.query_eld".equals(action)) {
			// Both bounds default to -1 when absent. The query and the clamping below use them as
			// they are.
			long timestampFrom = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp_from", -1);
			long timestampTo = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", -1);
			// The selection matches any ELD interval that overlaps the window: one that spans its
			// start, one that lies inside it, or one that spans its end. With a window of 1000 to
			// 2000, a row from 500 to 1500 matches the first clause and a row from 1200 to 1800
			// matches the second. Rows come back ordered by start time.
			Cursor cursor = getContentResolver().query(TripStatContract.ELD_URI, new String[]{
					"_data5", "_data8",
					"_data10", "_data12",
					"_data23", "_data7"
			}, "(`_data5` <= ? AND `_data8` >= ?) OR (`_data5` >= ? AND `_data8` <= ?) OR (`_data5` <= ? AND `_data8` >= ?)",
					new String[]{Long.toString(timestampFrom), Long.toString(timestampFrom), Long.toString(timestampFrom), Long.toString(timestampTo), Long.toString(timestampTo), Long.toString(timestampTo)},
					"_data5");
			ArrayList<EldStatusInfo> list = new ArrayList<>();
			if (cursor != null) {
				try {
					if (GpsUtils.moveToFirstSafely(cursor)) {
						int idxTimestampFrom = cursor.getColumnIndexOrThrow("_data5");
						int idxTimestampTo = cursor.getColumnIndexOrThrow("_data8");
						int idxRegion = cursor.getColumnIndexOrThrow("_data10");
						int idxCountry = cursor.getColumnIndexOrThrow("_data12");
						int idxStatusType = cursor.getColumnIndexOrThrow("_data23");
						int idxDistance = cursor.getColumnIndexOrThrow("_data7");
						do {
							long timestampStart = cursor.getLong(idxTimestampFrom);
							long timestampEnd = cursor.getLong(idxTimestampTo);
							// Region, country and status type may be NULL in the table, so they
							// are carried as null rather than read with getString or getInt
							// defaults.
							String region = cursor.isNull(idxRegion) ? null : cursor.getString(idxRegion);
							String country = cursor.isNull(idxCountry) ? null : cursor.getString(idxCountry);
							Integer statusType = cursor.isNull(idxStatusType) ? null : cursor.getInt(idxStatusType);
							double distance = cursor.getDouble(idxDistance);
							// Each interval is clipped to the query window. For a window of 1000
							// to 2000, a stored interval from 500 to 1500 is reported as 1000 to
							// 1500, so durations add up only within the window.
							list.add(new EldStatusInfo(Math.max(timestampStart, timestampFrom), Math.min(timestampEnd, timestampTo), region, country, statusType, distance));
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			// The count and both window bounds are always broadcast, so a receiver can match the
			// reply to its request even when there are no results. The parcelable list is attached
			// only when the count is above zero.
			int count = list.size();
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_eld_count", count);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_timestamp_from", timestampFrom);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_timestamp_to", timestampTo);
			if (count > 0) {
				intentResult.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_eld_results", list);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_eld".equals(action)) {
			Double latitude = null;
			Double longitude = null;
			if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat"))
				latitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat", 0.0D);
			if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon"))
				longitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon", 0.0D);
			// A missing timestamp becomes 0 and is stored as it is.
			long timestamp = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0L);
			int eldStatus = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_eld", -1);
			ContentValues cv = new ContentValues();
			cv.put("_data5", timestamp);
			// Only status values 0 to 3 are written. The default of -1, or any other value, leaves
			// the column out of the insert.
			if (eldStatus == 0 || eldStatus == 1 || eldStatus == 2 || eldStatus == 3) {
				cv.put("_data23", eldStatus);
			}
			ContentResolver resolver = getContentResolver();
			if (latitude != null && longitude != null) {
				cv.put("_data1", latitude);
				cv.put("_data2", longitude);
				// The geo-border provider is asked which region and country contain the point. Its
				// first row, if any, supplies both columns, and with no row the record is stored
				// without them.
				Uri uri = GeoBorderColumns.geoBorderUri.buildUpon().appendPath("query_position_in_bounds").appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude)).build();
				Cursor cursor = resolver.query(uri, new String[]{"_data10", "_data12"}, null, null, null);
				if (cursor != null) {
					try {
						if (GpsUtils.moveToFirstSafely(cursor)) {
							cv.put("_data10", cursor.getString(cursor.getColumnIndexOrThrow("_data10")));
							cv.put("_data12", cursor.getString(cursor.getColumnIndexOrThrow("_data12")));
						}
					} finally {
						cursor.close();
					}
				}
			}
			try {
				// Application.tryClaimReport is called once per insert, and only when it returns
				// true is this record flagged in column _data24.
				if (Application.tryClaimReport()) {
					cv.put("_data24", 1);
				}
				// An insert counts as a success only when the provider returns a URI whose last
				// segment parses to a row id other than -1. A null URI, a -1 id, a full database
				// or a NullPointerException all fall through to the warning below.
				Uri uri = resolver.insert(TripStatContract.ELD_URI, cv);
				if (uri != null) {
					long rowId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
					if (rowId != -1)
						return;
				}
			} catch (SQLiteFullException se) {
				// A full database logs this line and then also the general write-error line that
				// follows the try.
				Log.w("ELD", "Database is full.");
			} catch (NullPointerException npe) {
				// pass through
			}
			Log.w("ELD", "Error writing to database.");
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_eld".equals(action)) {
			// Deletes every ELD row. The reply carries a count of -1, which a receiver can tell
			// apart from a query result, because those counts are never below zero.
			Uri uri = TripStatContract.ELD_URI;
			getContentResolver().delete(uri, null, null);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_eld_count", -1);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_tripstat".equals(action)) {
			Location location = (Location) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_location", Location.class);
			if (location != null) {
				// "???" is kept as the region and country when the border lookup returns no row,
				// and in that case the two columns are left out of the insert.
				String regionCode = "???";
				String country = "???";
				ContentValues cv = new ContentValues();
				Uri uri = GeoBorderColumns.geoBorderUri.buildUpon().appendPath("query_position_in_bounds").appendQueryParameter("PARAM_LATITUDE", Double.toString(location.getLatitude())).appendQueryParameter("PARAM_LONGITUDE", Double.toString(location.getLongitude())).build();
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, new String[]{"_data10", "_data12"}, null, null, null);
				if (cursor != null) {
					try {
						if (GpsUtils.moveToFirstSafely(cursor)) {
							regionCode = cursor.getString(0);
							country = cursor.getString(1);
							// The looked-up pair is stored unless both region and country are
							// "MX". In that case the columns are left out and the local values go
							// back to "???".
							if (!"MX".equals(country) || !"MX".equals(regionCode)) {
								cv.put("_data10", regionCode);
								cv.put("_data12", country);
							} else {
								regionCode = "???";
								country = "???";
							}
						}
					} finally {
						cursor.close();
					}
				}
				cv.put("_data1", location.getLatitude());
				cv.put("_data2", location.getLongitude());
				if (location.hasBearing()) {
					// Converting the float through Float.toString before parsing stores the value
					// as it prints. For example 12.3f is stored as 12.3 instead of
					// 12.300000190734863, which a direct widening to double would give.
					cv.put("_data3", Double.parseDouble(Float.toString(location.getBearing())));
				}
				if (location.hasSpeed()) {
					cv.put("_data4", Double.parseDouble(Float.toString(location.getSpeed())));
				}
				// The location's own fix time is used, not the current time, so queued points keep
				// the time they were measured.
				cv.put("_data5", location.getTime());
				boolean iftaEnabled = GpsUtils.getAppPreferences(this).getBoolean("PREFS_ENABLE_IFTA", false);
				try {
					// The provider queues the distance as unsent (for the fuel-tax upload) only
					// without PARAM_DISABLE_DELTA, so it is disabled unless the report is on.
					uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendQueryParameter("PARAM_DISABLE_DELTA", iftaEnabled ? "0" : "1").build();
					resolver.insert(uri, cv);
				} catch (SQLiteFullException e) {
					// do nothing
				}
				// The trip total, with no region and no country, is broadcast first. The region
				// total follows whenever both strings are non-empty, which includes the "???"
				// placeholders.
				broadcastDistanceQuery(null, null);
				if (!TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(country)) {
					broadcastDistanceQuery(regionCode, country);
				}
				SettingsPrefs.getUserRegistered(this);
				// The unsent distances go to the fuel-tax server (each region at most every 10 minutes).
				if (iftaEnabled) {
					// Queues a separate sync job instead of syncing inline. Because the queue is
					// shared, it runs after the current insert has finished.
					enqueueWork(this, TripStatsJobIntentService.class, 2147482647, UiHelpers.createIntent(this, TripStatsJobIntentService.class,
							"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.update_sync_tripstats"));
				}
				// Odometer auto-upload needs the ready flag set by a successful sync, and at least
				// 10 minutes since LAST_AUTO_SYNC_ODOMETER_TIME. For example, a last upload at
				// 12:00:00 allows the next one from 12:10:00.
				if (GpsUtils.getAppPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false)
						&& System.currentTimeMillis() - GpsUtils.getAppPreferences(this).getLong("LAST_AUTO_SYNC_ODOMETER_TIME", 0L) >= TimeUnit.MINUTES.toMillis(10L)) {
					ChatListener listener = DriveAuth.createDriveWrapper(this);
					if (listener.isAvailable()) {
						uploadOdometers(listener);
					}
				}
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.query_telemetry".equals(action)) {
			// The shared batches are emptied before the query, so a reader sees empty batches
			// rather than stale ones while the rebuild runs.
			clearTelemetryBatches();
			int count = 0;
			// Only points from the last 48 hours are read, oldest first. The order matters because
			// batches are split wherever consecutive rows change session.
			Cursor cursor = getContentResolver().query(TripStatContract.TELEMETRY_URI,
					new String[]{"_data14", "_data1", "_data2"},
					"_data5 > ?",
					new String[]{Long.toString(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(48))},
					"_data5 ASC");
			if (cursor != null) {
				try {
					// The broadcast count is the number of rows read, not the number of batches.
					count = cursor.getCount();
					if (cursor.moveToFirst()) {
						int idxTrackingSessionId = cursor.getColumnIndexOrThrow("_data14");
						int idxLatitude = cursor.getColumnIndexOrThrow("_data1");
						int idxLongitude = cursor.getColumnIndexOrThrow("_data2");
						List<LatLng> batch = new ArrayList<>();
						// The lock is held for the whole rebuild, so any other code that takes
						// telemetryLock sees either the cleared list or the finished one.
						synchronized (telemetryLock) {
							String batchId = null;
							do {
								String sessionId = cursor.getString(idxTrackingSessionId);
								double latitude = cursor.getDouble(idxLatitude);
								double longitude = cursor.getDouble(idxLongitude);
								// A batch is cut whenever the session id changes from the previous
								// row. Rows A, A, B, A give three batches: [A, A], [B] and [A].
								if (!sessionId.equals(batchId)) {
									if (!batch.isEmpty()) {
										telemetryBatches.add(batch);
									}
									batch = new ArrayList<>();
									batchId = sessionId;
								}
								batch.add(new LatLng(latitude, longitude));
							} while (cursor.moveToNext());
							if (!batch.isEmpty()) {
								telemetryBatches.add(batch);
							}
						}

					}
				} finally {
					cursor.close();
				}
			}
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_telemetry_count", count);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);

		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_telemetry".equals(action)) {
			Location location = (Location) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_location", Location.class);
			if (location != null) {
				Route activeRoute = null;
				Vehicle vehicle = null;
				// Route and vehicle arrive together in one bundle. If either one fails to unpack,
				// both are dropped, so insertTelemetry sees both or neither.
				Bundle bundle = intent.getBundleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.bundle");
				if (bundle != null) {
					activeRoute = (Route) GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_route", Route.class);
					vehicle = (Vehicle) GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_vehicle", Vehicle.class);
					if (activeRoute == null || vehicle == null) {
						activeRoute = null;
						vehicle = null;
					}
				}
				insertTelemetry(location, activeRoute, vehicle);
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.update_reset_trip_distance".equals(action)) {
			try {
				// The RESET path resets the provider's trip distance. The fresh trip total is
				// broadcast only when the update does not throw.
				Uri uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("RESET").build();
				getContentResolver().update(uri, null, null, null);
				broadcastDistanceQuery(null, null);
			} catch (SQLiteFullException e) {
				// A full database is reported on the app-wide error broadcast, with the exception
				// as an extra, instead of being thrown from the job.
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.broadcast.error").putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_tripstats".equals(action)) {
			// Deletes every trip-statistics row, with no reply broadcast.
			Uri uri = TripStatContract.TRIPSTAT_URI;
			getContentResolver().delete(uri, null, null);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.update_sync_tripstats".equals(action)) {
			// PARAM_NOW and PARAM_PREVIOUSLY_OFF are passed to the provider as "1" or "0". How
			// they are used is up to the provider.
			boolean queryNow = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_now", false);
			try {
				// Application.claimFirstRun is called on every sync request, and its result goes
				// to the provider as PARAM_PREVIOUSLY_OFF.
				boolean previouslyOff = Application.claimFirstRun();
				Uri uri = TripStatContract.TRIPSTAT_URI.buildUpon()
						.appendPath("PATH_UPDATE_SYNC")
						.appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance2().getHashedSerial("ttt"))
						.appendQueryParameter("PARAM_NOW", queryNow ? "1" : "0")
						.appendQueryParameter("PARAM_PREVIOUSLY_OFF", previouslyOff ? "1" : "0")
						.build();
				getContentResolver().update(uri, null, null, null);
			} catch (SQLiteFullException e) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.broadcast.error").putExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception", e));
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_failed_report".equals(action)) {
			// Latitude and longitude default to 2.147483647E9 when absent. That value is used only
			// as a marker, and the report is dropped unless both coordinates were supplied.
			double latitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat", 2.147483647E9);
			double longitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon", 2.147483647E9);
			long id = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_id", 0);
			String streetViewId = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_streetview_id");
			float heading = intent.getFloatExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_heading", -1f);
			long timestamp = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0);
			int subject = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_subject", 0);
			String body = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_body");
			if (latitude != 2.147483647E9 && longitude != 2.147483647E9) {
				Uri insertUri = TripStatContract.PENDING_REPORTS_URI;
				ContentValues values = new ContentValues();
				values.put("_data1", latitude);
				values.put("_data2", longitude);
				// An id of 0 means a new report, which is inserted. Any other id updates that row
				// through its id path and also writes the id into the values.
				if (id != 0) {
					values.put("_id", id);
				}
				// The Street View id and heading are stored only as a pair. A heading of -1, which
				// is the default when the extra is absent, drops both.
				if (streetViewId != null && heading != -1f) {
					values.put("_data9", streetViewId);
					values.put("_data3", heading);
				}
				// A missing timestamp, read as 0, is replaced with the current wall-clock time.
				if (timestamp != 0L) {
					values.put("_data5", timestamp);
				} else {
					values.put("_data5", System.currentTimeMillis());
				}
				if (subject != 0) {
					values.put("_data11", subject);
				}
				if (body != null) {
					values.put("_data12", body);
				}
				if (id == 0) {
					getContentResolver().insert(insertUri, values);
				} else {
					Uri updateUri = insertUri.buildUpon().appendPath(Long.toString(id)).build();
					getContentResolver().update(updateUri, values, null, null);
				}
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_pending_report".equals(action)) {
			double latitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat", 2.147483647E9);
			double longitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon", 2.147483647E9);
			float speed = intent.getFloatExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_speed", -1f);
			float heading = intent.getFloatExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_heading", -1f);
			long timestamp = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", 0);
			String body = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_body");
			// Unlike a failed report, a pending report also needs a timestamp other than zero.
			// Speed and heading are written only when they differ from the -1 default.
			if (latitude != 2.147483647E9 && longitude != 2.147483647E9 && timestamp != 0L) {
				Uri insertUri = TripStatContract.PENDING_REPORTS_URI;
				ContentValues values = new ContentValues(3);
				values.put("_data1", latitude);
				values.put("_data2", longitude);
				if (speed != -1f) values.put("_data4", speed);
				if (heading != -1f) values.put("_data3", heading);
				values.put("_data5", timestamp);
				if (!TextUtils.isEmpty(body)) {
					values.put("_data12", body);
				}
				getContentResolver().insert(insertUri, values);
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_pending_report".equals(action)) {
			// A missing id reads as -1, and then nothing is deleted.
			long id = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_id", -1L);
			if (id != -1L) {
				Uri uri = TripStatContract.PENDING_REPORTS_URI.buildUpon().appendPath(Long.toString(id)).build();
				getContentResolver().delete(uri, null, null);
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.enable_sync".equals(action)) {
			// The request code from the enqueue call is echoed back when it parses as an integer,
			// together with a flag that marks the reply as a Drive result.
			Integer previousRequestCode = parseRequestCode(intent);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			if (previousRequestCode != null)
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_request_code", previousRequestCode.intValue());
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			// When Drive is not available, auto-sync is switched off and the pending intent from
			// DriveAuth is returned, so the receiver can start whatever that intent leads to.
			if (!listener.isAvailable()) {
				setOdometerAutosyncReady(false);
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
			} else {
				// The local odometers are uploaded when sync was already ready, or when the Drive
				// file has no content. restoreOdometers in dry-run mode only checks whether there
				// is content. If the file already holds data and sync was not ready, nothing is
				// uploaded and the reply only reports the existing data.
				if (GpsUtils.getAppPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false) || !restoreOdometers(listener, true)) {
					setOdometerAutosyncReady(uploadOdometers(listener));
				} else {
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_existing_data", true);
				}
			}
			// The error code and message are read from DriveAuth's static fields after all the
			// calls above, so they describe the last Drive operation of this job.
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.disable_sync".equals(action)) {
			Integer previousRequestCode = parseRequestCode(intent);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			if (previousRequestCode != null)
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_request_code", previousRequestCode.intValue());
			// Drive credentials are cleared only when SettingsPrefs reports sync as disabled.
			// Odometer auto-sync is switched off in every case.
			if (!SettingsPrefs.isSyncEnabled(this)) {
				DriveAuth.clearCredentialState(this);
			}
			setOdometerAutosyncReady(false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.up_sync".equals(action)) {
			Integer previousRequestCode = parseRequestCode(intent);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			if (previousRequestCode != null)
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_request_code", previousRequestCode.intValue());
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			boolean success;
			if (listener.isAvailable()) {
				// Pushes the local odometers to Drive, overwriting the file. Auto-sync is ready
				// only if the upload succeeded.
				success = uploadOdometers(listener);
				setOdometerAutosyncReady(success);
			} else {
				setOdometerAutosyncReady(false);
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.restore_sync".equals(action)) {
			Integer previousRequestCode = parseRequestCode(intent);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			if (previousRequestCode != null)
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_request_code", previousRequestCode.intValue());
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			boolean success;
			if (listener.isAvailable()) {
				// A full restore replaces all local trip statistics with the Drive contents. See
				// restoreOdometers.
				success = restoreOdometers(listener, false);
				setOdometerAutosyncReady(success);
			} else {
				setOdometerAutosyncReady(false);
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.merge_sync".equals(action)) {
			Integer previousRequestCode = parseRequestCode(intent);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			if (previousRequestCode != null)
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_request_code", previousRequestCode.intValue());
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			// Success starts true, so an empty Drive file, or a download whose error code is 0 or
			// -1 and that returns no content, still counts as a successful merge.
			boolean success = true;
			if (listener.isAvailable()) {
				File file = getOdometersDriveFile(listener, false);
				if (file == null) {
					success = false;
				} else {
					String jsonContent = DriveAuth.downloadFileContent(this, listener, file);
					// Error codes 0 and -1 are both accepted as success here and in the upload
					// methods. Any other code fails the merge without touching local data.
					if (DriveAuth.errorCode != 0 && DriveAuth.errorCode != -1) {
						success = false;
					} else if (!TextUtils.isEmpty(jsonContent)) {
						try {
							JSONObject jsonRoot = new JSONObject(jsonContent);
							JSONArray jsonOdometers = jsonRoot.getJSONArray("odometers");
							ContentResolver resolver = getContentResolver();
							// Unlike a restore, a merge deletes and resets nothing. Each Drive
							// entry is applied on top of the local rows through the provider's
							// RESTORE path.
							Uri uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("RESTORE").build();
							for (int i = 0; i < jsonOdometers.length(); ++i) {
								JSONObject jsonOdo = jsonOdometers.getJSONObject(i);
								double distSum;
								String region;
								String country;
								long timestamp;
								try {
									// All four fields are stored as strings in the file. An entry
									// with a missing field or an unparsable number is skipped, and
									// the rest are still applied.
									distSum = Double.parseDouble(jsonOdo.getString("dist_sum"));
									region = jsonOdo.getString("region");
									country = jsonOdo.getString("country");
									timestamp = Long.parseLong(jsonOdo.getString("timestamp"));
								} catch (NumberFormatException | JSONException nfe) {
									continue;
								}
								try {
									ContentValues values = new ContentValues(4);
									values.put("_data7", distSum);
									values.put("_data10", region);
									values.put("_data12", country);
									values.put("_data5", timestamp);
									resolver.update(uri, values, null, null);
								} catch (NumberFormatException nfe) {
									// pass through
								}
							}
						} catch (JSONException je) {
							// Malformed JSON, or a missing "odometers" array, fails the merge.
							// Entries already applied before the error stay applied.
							success = false;
						}
					}
				}
				setOdometerAutosyncReady(success);
			} else {
				setOdometerAutosyncReady(false);
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
			// Once the merge leaves sync ready, the merged totals are uploaded back, so the Drive
			// file matches the local state.
			if (GpsUtils.getAppPreferences(this).getBoolean("ODOMETER_AUTOSYNC_IS_READY", false)) {
				uploadOdometers(listener);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.enable_location_sync".equals(action)) {
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			// The error fields are set before any Drive call in this job. They are overwritten
			// only when a last location exists and is uploaded.
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
			if (listener.isAvailable()) {
				Location location = Application.getLastLocation();
				if (location != null) {
					uploadLocation(listener, location);
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
				}
				// Sets the location auto-sync flag to false when Drive is available, and to true
				// when it is not.
				SettingsPrefs.setLocationAutosyncComplete(this, false);
			} else {
				intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_pending_intent", DriveAuth.takePendingIntent());
				SettingsPrefs.setLocationAutosyncComplete(this, true);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.disable_location_sync".equals(action)) {
			Intent intentResult = new Intent(
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			if (listener.isAvailable()) {
				// The location file is looked up without creating it, and it is deleted only if it
				// exists.
				File file = getLocationDriveFile(listener, false);
				if (file != null) {
					DriveAuth.deleteFile(this, listener, file);
				}
			}
			if (!SettingsPrefs.isSyncEnabled(this)) {
				DriveAuth.clearCredentialState(this);
			}
			SettingsPrefs.setLocationAutosyncComplete(this, true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.location_sync_add_user".equals(action)) {
			if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_email_address")) {
				String email = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_email_address");
				if (email != null) {
					// The display name extra is read but not passed on, so only the email address
					// reaches addLocationSyncUser.
					if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_display_name")) {
						// not used
						intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_display_name");
					}
					addLocationSyncUser(email);
				}
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.location_sync_remove_user".equals(action)) {
			if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_email_address")) {
				String email = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_email_address");
				if (email != null) {
					removeLocationSyncUser(email);
				}
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.location_sync_get_users_list".equals(action)) {
			// Replies with the current list of users the location file is shared with.
			broadcastUsersList();
		}
	}

	/** Stores a telemetry point and, at most once per interval, uploads the points not yet sent. */
	@WorkerThread
	public final void insertTelemetry(@NonNull Location location, @Nullable Route activeRoute, @Nullable Vehicle vehicle) {
		// A ClassCastException from a preference stored with another type leaves location sync off
		// instead of failing the job.
		boolean useSync = false;
		try {
			useSync = GpsUtils.getAppPreferences(this).getBoolean("PREFS_USE_SYNC_LOCATION", false);
		} catch (ClassCastException cce) {
			// do nothing
		}
		if (useSync) {
			// The location is pushed to Drive on every stored point only when both preference
			// flags are set and Drive is available. This happens before the filter below, so even
			// points that are not stored get uploaded.
			if (GpsUtils.getAppPreferences(this).getBoolean("LOCATION_AUTOSYNC_COMPLETE", false)) {
				ChatListener listener = DriveAuth.createDriveWrapper(this);
				if (listener.isAvailable()) {
					uploadLocation(listener, location);
				}
			}
		}
		// Points without route data are stored only when they carry accuracy, bearing, speed and
		// altitude. A fix that lacks any one of these is dropped unless a route or vehicle was
		// passed.
		if (activeRoute == null && vehicle == null
				&& !(location.hasAccuracy() && location.hasBearing()
				&& location.hasSpeed() && location.hasAltitude())) {
			return;
		}
		ContentValues cv = new ContentValues();
		// The session id is a hash of the device's ANDROID_ID and the current elapsed-realtime
		// nanoseconds. This makes it unique to the device and to the moment it was created.
		if (TextUtils.isEmpty(trackingSessionId)) {
			String android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			trackingSessionId = Checksums.hash(android_id + SystemClock.elapsedRealtimeNanos());
		}
		cv.put("_data14", trackingSessionId);
		cv.put("_data1", location.getLatitude());
		cv.put("_data2", location.getLongitude());
		if (location.hasSpeed()) {
			cv.put("_data4", Double.parseDouble(Float.toString(location.getSpeed())));
		}
		if (location.hasBearing()) {
			cv.put("_data3", Double.parseDouble(Float.toString(location.getBearing())));
		}
		if (location.hasAltitude()) {
			cv.put("_data15", location.getAltitude());
		}
		if (location.hasAccuracy()) {
			cv.put("_data16", Double.parseDouble(Float.toString(location.getAccuracy())));
		}
		cv.put("_data5", location.getTime());
		// Mock detection uses Location.isMock on API 31 and later, and the older
		// isFromMockProvider below that. Column _data17 is written only for mock points.
		boolean isMockLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
		if (isMockLocation) {
			cv.put("_data17", Boolean.TRUE);
		}
		// Route data is attached only when both route and vehicle are present. The destination
		// JSON lists every via point in order, then the end point, each as a lat/lon object.
		if (activeRoute != null) {
			GeoPlace destination = activeRoute.end;
			if (vehicle != null) {
				try {
					JSONObject dest = new JSONObject();
					JSONArray jsonArray = new JSONArray();
					if (activeRoute.hasVia()) {
						for (GeoPlace geoPlace : (List<GeoPlace>) Collections.unmodifiableList(activeRoute.via)) {
							JSONObject jsonLatLon = new JSONObject();
							jsonLatLon.put("lat", geoPlace.location.latitude);
							jsonLatLon.put("lon", geoPlace.location.longitude);
							jsonArray.put(jsonLatLon);
						}
					}
					JSONObject jsonLatLon = new JSONObject();
					jsonLatLon.put("lat", destination.location.latitude);
					jsonLatLon.put("lon", destination.location.longitude);
					jsonArray.put(jsonLatLon);
					dest.put("dest", jsonArray);
					JSONObject cfg = new JSONObject();
					// SAE is true only when the vehicle's unit system equals 2. Second and third
					// weights and the hazmat classes are sent as JSON null when they are zero.
					cfg.put("SAE", vehicle.getUnitSystem() == 2);
					cfg.put("height", vehicle.height);
					cfg.put("length", vehicle.length);
					cfg.put("width", vehicle.width);
					cfg.put("weight", vehicle.grossWeight);
					if (vehicle.grossWeight2 == 0) {
						cfg.put("weight2", JSONObject.NULL);
					} else {
						cfg.put("weight2", vehicle.grossWeight2);
					}
					if (vehicle.grossWeight3 == 0) {
						cfg.put("weight3", JSONObject.NULL);
					} else {
						cfg.put("weight3", vehicle.grossWeight3);
					}
					cfg.put("axles", vehicle.axleCount);
					if (vehicle.hazMatClassFlag == 0) {
						cfg.put("hazmat", JSONObject.NULL);
					} else {
						cfg.put("hazmat", vehicle.describeHazMatClasses());
					}
					cfg.put("5thWheel", vehicle.have5thWheel);
					dest.put("cfg", cfg);
					cv.put("_data19", dest.toString());
				} catch (JSONException e) {
					// A JSON error while building the route data is rethrown as an unchecked
					// exception, so the point is not inserted.
					throw new RuntimeException(e);
				}
			}
		}
		ContentResolver resolver = getContentResolver();
		Uri uri = TripStatContract.TELEMETRY_URI;
		resolver.insert(uri, cv);
		long nowNanos = SystemClock.elapsedRealtimeNanos();
		// Stored points are uploaded only when more than TELEMETRY_INTERVAL_NANOS have passed
		// since the last attempt. For example, with the last attempt at 100 s of elapsed time, a
		// point at 150 s is only stored, and one at 161 s triggers an upload of all unsent rows.
		if (nowNanos > lastTelemetryNanos + TELEMETRY_INTERVAL_NANOS) {
			// Reads every row not yet marked as sent, with _data18 NULL, oldest first, so each
			// batch keeps the points in time order.
			Cursor cursor = getContentResolver().query(uri, new String[]{
							"_id", "_data14",
							"_data1", "_data2", "_data4",
							"_data3", "_data15", "_data16",
							"_data5", "_data19",
					}, "_data18 IS NULL", null, "_data5 ASC");
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int idxId = cursor.getColumnIndexOrThrow("_id");
						int idxTrackingSessionId = cursor.getColumnIndexOrThrow("_data14");
						int idxLatitude = cursor.getColumnIndexOrThrow("_data1");
						int idxLongitude = cursor.getColumnIndexOrThrow("_data2");
						int idxSpeed = cursor.getColumnIndexOrThrow("_data4");
						int idxBearing = cursor.getColumnIndexOrThrow("_data3");
						int idxAltitude = cursor.getColumnIndexOrThrow("_data15");
						int idxAccuracy = cursor.getColumnIndexOrThrow("_data16");
						int idxTimestamp = cursor.getColumnIndexOrThrow("_data5");
						int idxProperties = cursor.getColumnIndexOrThrow("_data19");
						// Holds the ids of the rows added to the batch being built.
						// postTelemetryBatch clears it after a successful post, so each post marks
						// only its own rows as sent.
						ArrayList<Long> items = new ArrayList<>(cursor.getCount());
						String backupSessionId = null;
						JSONObject jsonTrack = null;
						JSONArray jsonArrayGps = null;
						boolean aborted = false;
						do {
							long id = cursor.getLong(idxId);
							String sessionId = cursor.getString(idxTrackingSessionId);
							double latitude = cursor.getDouble(idxLatitude);
							double longitude = cursor.getDouble(idxLongitude);
							Object speed = cursor.isNull(idxSpeed) ? null : cursor.getDouble(idxSpeed);
							Object bearing = cursor.isNull(idxBearing) ? null : cursor.getDouble(idxBearing);
							Object altitude = cursor.isNull(idxAltitude) ? null : cursor.getDouble(idxAltitude);
							Object accuracy = cursor.isNull(idxAccuracy) ? null : cursor.getDouble(idxAccuracy);
							long timestamp = cursor.getLong(idxTimestamp);
							String properties = cursor.isNull(idxProperties) ? null : cursor.getString(idxProperties);
							try {
								// The first row starts a new track. Later rows first commit the
								// pending points when the session changes or when this row carries
								// route data. Rows A1, A2, then B1 with route data, then B2 post
								// [A1, A2] as session A, then [B1] with its route, and finally
								// [B2] after the loop.
								if (backupSessionId == null) {
									jsonTrack = new JSONObject();
									jsonArrayGps = new JSONArray();
								} else if ((!sessionId.equals(backupSessionId) || !TextUtils.isEmpty(properties)) && jsonArrayGps.length() > 0) {
									// a new session or new route data: commit the points gathered so far
									jsonTrack.put("id", backupSessionId);
									jsonTrack.put("gps", jsonArrayGps);
									JSONObject jsonBatch = new JSONObject();
									jsonBatch.put("Action", "StoreRouteData");
									jsonBatch.put("tttrack", jsonTrack);
									// A failed post stops the whole upload. Its rows stay unsent
									// and are retried after the next interval.
									if (!postTelemetryBatch(jsonBatch, items)) {
										aborted = true;
										break;
									}
									jsonTrack = new JSONObject();
									jsonArrayGps = new JSONArray();
								}
								items.add(id);
								JSONObject jsonLatLon = new JSONObject();
								jsonLatLon.put("lat", latitude).put("lon", longitude);
								if (speed == null) speed = JSONObject.NULL;
								jsonLatLon.put("spd", speed);
								if (bearing == null) bearing = JSONObject.NULL;
								jsonLatLon.put("brg", bearing);
								if (altitude == null) altitude = JSONObject.NULL;
								jsonLatLon.put("alt", altitude);
								if (accuracy == null) accuracy = JSONObject.NULL;
								jsonLatLon.put("acc", accuracy);
								jsonLatLon.put("tme", timestamp);
								jsonArrayGps.put(jsonLatLon);
								// A row with route data closes its own batch straight away, with
								// the route attached under "rte", so route data is always sent
								// with the point it was recorded on.
								if (!TextUtils.isEmpty(properties)) {
									jsonTrack.put("id", sessionId);
									jsonTrack.put("rte", new JSONObject(properties));
									jsonTrack.put("gps", jsonArrayGps);
									JSONObject jsonBatch = new JSONObject();
									jsonBatch.put("Action", "StoreRouteData");
									jsonBatch.put("tttrack", jsonTrack);
									if (!postTelemetryBatch(jsonBatch, items)) {
										aborted = true;
										break;
									}
									jsonTrack = new JSONObject();
									jsonArrayGps = new JSONArray();
								}
							} catch (JSONException e) {
								// skip this row, the previous session id stays
								continue;
							}
							// Recorded only after the row was handled, so the next row's session
							// comparison is against the last row that was built without error.
							backupSessionId = sessionId;
						} while (cursor.moveToNext());
						// Posts the points left over after the loop, unless an earlier post
						// failed.
						if (!aborted && jsonTrack != null && jsonArrayGps != null && jsonArrayGps.length() > 0) {
							try {
								jsonTrack.put("id", backupSessionId);
								jsonTrack.put("gps", jsonArrayGps);
								JSONObject jsonBatch = new JSONObject();
								jsonBatch.put("Action", "StoreRouteData");
								jsonBatch.put("tttrack", jsonTrack);
								postTelemetryBatch(jsonBatch, items);
							} catch (JSONException e) {
								// do nothing
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns false without any network call when there are no row ids. Otherwise the request is
	 * sent and the attempt time is recorded first, so a failed post also delays the next try by a
	 * full interval.
	 */
	public final boolean postTelemetryBatch(JSONObject jsonBatch, ArrayList<Long> items) {
		if (!items.isEmpty()) {
			lastTelemetryNanos = SystemClock.elapsedRealtimeNanos();
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://telemetry.example/data_collection/data_collection.php");
			fetcher.headers.entries.add(new NameValuePair("Content-Type", "application/json"));
			fetcher.post = true;
			fetcher.body = jsonBatch.toString();
			fetcher.connectTimeout = 500;
			fetcher.readTimeout = 6000;
			fetcher.useInput = true;
			fetcher.validator = new EventContext(20);
			// A request that fails, a response that is not JSON, or a JSON "code" other than 200
			// returns false and leaves the rows unsent.
			boolean sent = fetcher.execute();
			if (sent) {
				try {
					JSONObject response = new JSONObject(fetcher.getText());
					int httpCode = response.getInt("code");
					if (httpCode != 200) {
						Log.w("TTTelemetry",
								"code:" + httpCode + " msg:" + response.getString("message"));
						return false;
					}
				} catch (JSONException e) {
					return false;
				}
				ContentValues values = new ContentValues(1);
				values.put("_data18", 1);
				StringBuilder where = new StringBuilder();
				// Builds an IN clause from the posted ids. For items 4 and 7 it gives "_id in (4,
				// 7)".
				for (long id : items) {
					if (where.length() == 0) {
						where.append("_id");
						where.append(" in (");
					} else {
						where.append(", ");
					}
					where.append(id);
				}
				where.append(")");
				ContentResolver resolver = getContentResolver();
				Uri uri = TripStatContract.TELEMETRY_URI;
				resolver.update(uri, values, where.toString(), null);
				// Clearing the caller's list is what lets insertTelemetry reuse it for the next
				// batch.
				items.clear();
				// Rows older than 7 days are deleted whether or not they were sent. Sent rows are
				// deleted once they are older than 3 days.
				resolver.delete(uri, "(_data5 < ?)", new String[]{
						Long.toString(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)),
				});
				resolver.delete(uri, "(_data18 IS NOT NULL) AND (_data5 < ?)", new String[]{
						Long.toString(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)),
				});
				return true;
			}
		}
		return false;
	}

	/** Queries the distance sum of the trip or of a region and broadcasts it. */
	@WorkerThread
	public final void broadcastDistanceQuery(@Nullable String region, @Nullable String country) {
		// With no region and no country, the provider returns the trip total. Region and country
		// are added as query parameters only when they are non-null.
		Uri uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_DISTANCE").build();
		if (region != null) {
			uri = uri.buildUpon().appendQueryParameter("PARAM_REGION", region).build();
		}
		if (country != null) {
			uri = uri.buildUpon().appendQueryParameter("PARAM_COUNTRY", country).build();
		}
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (GpsUtils.moveToFirstSafely(cursor)) {
					int idxDistance = cursor.getColumnIndexOrThrow("_data7");
					String rgn = cursor.getString(cursor.getColumnIndexOrThrow("_data10"));
					String ctr = cursor.getString(cursor.getColumnIndexOrThrow("_data12"));
					// If a row exists but its distance is NULL, nothing is broadcast.
					if (!cursor.isNull(idxDistance)) {
						double distance = cursor.getDouble(idxDistance);
						Intent intentResult = new Intent(
								"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
						intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_dist_sum", distance);
						intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_region", rgn);
						intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_country", ctr);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
					}
				} else {
					// With no row at all, a distance of 0.0 is broadcast, with "_TRIP" filled in
					// for whichever name was not given. For example, a trip query with no data
					// replies with region "_TRIP", country "_TRIP" and 0.0.
					Intent intentResult = new Intent(
							"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_dist_sum", 0.0);
					if (region == null) region = "_TRIP";
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_region", region);
					if (country == null) country = "_TRIP";
					intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_country", country);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
				}
			} finally {
				cursor.close();
			}
		}
	}

	@WorkerThread
	public final void addLocationSyncUser(@NonNull String email) {
		// The reply always goes out with a permission count, 0 unless the share succeeds. Error
		// fields are added only when sync is enabled.
		Intent intentResult = new Intent(
				"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", 0);
		if (SettingsPrefs.isSyncEnabled(this)) {
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			if (listener.isAvailable()) {
				// The location file is created if needed, so it can be shared before any location
				// has been uploaded.
				File file = getLocationDriveFile(listener, true);
				if (file != null) {
					DriveAuth.shareFile(this, listener, file, email);
					// The share list is re-read only when the share reported error code 0, and it
					// then replaces the cached permissions.
					if (DriveAuth.errorCode == 0) {
						ArrayList perms =
								DriveAuth.listSharedUsers(this, listener, file);
						synchronized (permissionsLock) {
							cachedPermissions.clear();
							cachedPermissions.addAll(perms);
							intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", cachedPermissions.size());
						}
					}
				}
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
	}

	@WorkerThread
	public final void removeLocationSyncUser(@NonNull String email) {
		// Works like addLocationSyncUser, but removes the user's access. The cache and the count
		// are refreshed only when the unshare reports error code 0.
		Intent intentResult = new Intent(
				"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", 0);
		if (SettingsPrefs.isSyncEnabled(this)) {
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			if (listener.isAvailable()) {
				File file = getLocationDriveFile(listener, true);
				if (file != null) {
					DriveAuth.unshareFile(this, listener, file, email);
					if (DriveAuth.errorCode == 0) {
						ArrayList perms =
								DriveAuth.listSharedUsers(this, listener, file);
						synchronized (permissionsLock) {
							cachedPermissions.clear();
							cachedPermissions.addAll(perms);
							intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", cachedPermissions.size());
						}
					}
				}
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
	}

	@WorkerThread
	public final void broadcastUsersList() {
		// Reads the current share list of the location file, creating the file if needed, and
		// replaces the cached permissions with it. When sync is disabled, the reply carries a
		// count of 0.
		Intent intentResult = new Intent(
				"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service").setPackage(getPackageName());
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_from_google_api", true);
		intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", 0);
		if (SettingsPrefs.isSyncEnabled(this)) {
			ChatListener listener = DriveAuth.createDriveWrapper(this);
			if (listener.isAvailable()) {
				File file = getLocationDriveFile(listener, true);
				if (file != null) {
					ArrayList perms =
							DriveAuth.listSharedUsers(this, listener, file);
					synchronized (permissionsLock) {
						cachedPermissions.clear();
						cachedPermissions.addAll(perms);
						intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_permission_count", cachedPermissions.size());
					}
				}
			}
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_code", DriveAuth.errorCode);
			intentResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.result_error_message", DriveAuth.errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
	}

	/**
	 * Gets the odometers.odo file from Google Drive, creating the folder and file when asked to.
	 */
	@Nullable
	@WorkerThread
	public final File getOdometersDriveFile(@NonNull ChatListener listener, boolean createIfNotFound) {
		final String ODOMETERS_DRIVE_FILE_NAME = "odometers.odo";
		final String ODOMETERS_DRIVE_FILE_MIME_TYPE = "application/vnd.albetia-smarttruckroute.odo+json";
		final String KEY_ODOMETERS_ENCODED_DRIVE_ID = "ODOMETERS_ENCODED_DRIVE_ID";
		File odometerFile = null;
		// The cached Drive id is tried first. Only if it is missing, or DriveAuth.getFile returns
		// null for it, does the search by folder and name run.
		String encodedId = GpsUtils.getAppPreferences(this).getString(KEY_ODOMETERS_ENCODED_DRIVE_ID, null);
		if (encodedId != null) {
			odometerFile = DriveAuth.getFile(this, listener, encodedId);
		}
		if (odometerFile == null) {
			File rootFolder;
			// look up the app folder, then the file inside it
			List<File> appFolders = DriveAuth.findAppFolders(this, listener);
			// When several app folders or matching files exist, the first one returned is used.
			if (appFolders.size() != 0) {
				rootFolder = appFolders.get(0);
			} else if (createIfNotFound) {
				rootFolder = DriveAuth.createRootFolder(this, listener);
				if (rootFolder == null) {
					return null;
				}
			} else {
				return null;
			}
			List<File> odometerFiles = DriveAuth.findFiles(this,
					listener, ODOMETERS_DRIVE_FILE_NAME, ODOMETERS_DRIVE_FILE_MIME_TYPE, rootFolder);
			if (odometerFiles.size() != 0) {
				odometerFile = odometerFiles.get(0);
			} else if (createIfNotFound) {
				odometerFile = DriveAuth.createFile(this, listener,
						ODOMETERS_DRIVE_FILE_NAME, ODOMETERS_DRIVE_FILE_MIME_TYPE, rootFolder);
				if (odometerFile == null) {
					return null;
				}
			} else {
				return null;
			}
			encodedId = odometerFile.getId();
			// The found or created file's id is cached, so later calls skip the search while that
			// id still resolves.
			GpsUtils.getAppPreferences(this).edit().putString(KEY_ODOMETERS_ENCODED_DRIVE_ID, encodedId).apply();
		}
		return odometerFile;
	}

	/**
	 * Gets the last.loc file from Google Drive, creating the folder and file when asked to.
	 */
	@Nullable
	@WorkerThread
	public final File getLocationDriveFile(@NonNull ChatListener listener, boolean createIfNotFound) {
		final String LOCATION_DRIVE_FILE_NAME = "last.loc";
		final String LOCATION_DRIVE_FILE_MIME_TYPE = "application/vnd.albetia-smarttruckroute.loc+json";
		final String KEY_LOCATION_ENCODED_DRIVE_ID = "LOCATION_ENCODED_DRIVE_ID";
		File locationFile = null;
		// Uses the same lookup as getOdometersDriveFile, with its own file name, MIME type and
		// preference key.
		String encodedId = GpsUtils.getAppPreferences(this).getString(KEY_LOCATION_ENCODED_DRIVE_ID, null);
		if (encodedId != null) {
			locationFile = DriveAuth.getFile(this, listener, encodedId);
		}
		if (locationFile == null) {
			File rootFolder;
			// look up the app folder, then the file inside it
			List<File> appFolders = DriveAuth.findAppFolders(this, listener);
			if (appFolders.size() != 0) {
				rootFolder = appFolders.get(0);
			} else if (createIfNotFound) {
				rootFolder = DriveAuth.createRootFolder(this, listener);
				if (rootFolder == null) {
					return null;
				}
			} else {
				return null;
			}
			List<File> odometerFiles = DriveAuth.findFiles(this,
					listener, LOCATION_DRIVE_FILE_NAME, LOCATION_DRIVE_FILE_MIME_TYPE, rootFolder);
			if (odometerFiles.size() != 0) {
				locationFile = odometerFiles.get(0);
			} else if (createIfNotFound) {
				locationFile = DriveAuth.createFile(this, listener,
						LOCATION_DRIVE_FILE_NAME, LOCATION_DRIVE_FILE_MIME_TYPE, rootFolder);
				if (locationFile == null) {
					return null;
				}
			} else {
				return null;
			}
			encodedId = locationFile.getId();
			GpsUtils.getAppPreferences(this).edit().putString(KEY_LOCATION_ENCODED_DRIVE_ID, encodedId).apply();
		}
		return locationFile;
	}

	/**
	 * The request code travels as a string extra. "241" gives 241, while a missing, null or
	 * non-numeric value gives null, and then no request code is echoed.
	 */
	public static Integer parseRequestCode(@NonNull Intent intent) {
		if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code")) {
			String requestCodeString = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code");
			if (requestCodeString != null) {
				try {
					return Integer.valueOf(requestCodeString);
				} catch (NumberFormatException nfe) {
					// do nothing
				}
			}
		}
		return null;
	}

	/**
	 * Restores odometers.odo
	 */
	@WorkerThread
	public final boolean restoreOdometers(ChatListener listener, boolean dryRun) {
		// Returns false when the Drive file does not exist. The file is never created here.
		File file = getOdometersDriveFile(listener, false);
		if (file == null) {
			return false;
		}
		String jsonContent = DriveAuth.downloadFileContent(this, listener, file);
		// A dry run only downloads and reports whether the file has content. Local data is left
		// unchanged.
		if (dryRun) {
			return !TextUtils.isEmpty(jsonContent);
		}
		if (!TextUtils.isEmpty(jsonContent)) {
			try {
				JSONObject jsonRoot = new JSONObject(jsonContent);
				JSONArray jsonOdometers = jsonRoot.getJSONArray("odometers");
				Uri uri = TripStatContract.TRIPSTAT_URI;
				// Local data is wiped and reset only after the file has parsed and has an
				// "odometers" array, so malformed JSON returns false with the local totals intact.
				getContentResolver().delete(uri, null, null);
				uri = uri.buildUpon().appendPath("RESET").build();
				getContentResolver().update(uri, null, null, null);
				ContentResolver resolver = getContentResolver();
				uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("RESTORE").build();
				for (int i = 0; i < jsonOdometers.length(); ++i) {
					JSONObject jsonOdo = jsonOdometers.getJSONObject(i);
					double distSum;
					String region;
					String country;
					long timestamp;
					try {
						distSum = Double.parseDouble(jsonOdo.getString("dist_sum"));
						region = jsonOdo.getString("region");
						country = jsonOdo.getString("country");
						timestamp = Long.parseLong(jsonOdo.getString("timestamp"));
					} catch (NumberFormatException | JSONException nfe) {
						// Entries with a missing field or an unparsable number are skipped. The
						// restore still returns true even if every entry was skipped.
						continue;
					}
					try {
						ContentValues values = new ContentValues(4);
						values.put("_data7", distSum);
						values.put("_data10", region);
						values.put("_data12", country);
						values.put("_data5", timestamp);
						resolver.update(uri, values, null, null);
					} catch (NumberFormatException nfe) {
						// pass through
					}
				}
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}

	@WorkerThread
	public final void setOdometerAutosyncReady(boolean ready) {
		if (ready) {
			GpsUtils.getAppPreferences(this).edit().putBoolean("ODOMETER_AUTOSYNC_IS_READY", true).apply();
		} else {
			// The key is removed rather than set to false. Every reader passes false as its
			// default, so the result reads the same.
			GpsUtils.getAppPreferences(this).edit().remove("ODOMETER_AUTOSYNC_IS_READY").apply();
		}
	}

	@WorkerThread
	public final void uploadLocation(@NonNull ChatListener listener, @NonNull Location location) {
		String jsonContent = null;
		try {
			JSONObject jsonRoot = new JSONObject();
			JSONObject jsonLocation = new JSONObject();
			// Every value except the time is written as a string, and a field the fix lacks is
			// written as JSON null.
			jsonLocation.put("lat", Double.toString(location.getLatitude()))
					.put("lon", Double.toString(location.getLongitude()))
					.put("spd", location.hasSpeed() ? Float.toString(location.getSpeed()) : JSONObject.NULL)
					.put("brg", location.hasBearing() ? Float.toString(location.getBearing()) : JSONObject.NULL)
					.put("alt", location.hasAltitude() ? Double.toString(location.getAltitude()) : JSONObject.NULL)
					.put("acc", location.hasAccuracy() ? Float.toString(location.getAccuracy()) : JSONObject.NULL)
					.put("tme", location.getTime());
			jsonRoot.put("gps", jsonLocation);
			jsonContent = jsonRoot.toString();
		} catch (JSONException e) {
			// do nothing
		}
		if (!TextUtils.isEmpty(jsonContent)) {
			// The file is created if it does not exist yet, and its whole content is replaced by
			// this single location.
			File file = getLocationDriveFile(listener, true);
			if (file != null) {
				DriveAuth.updateFileContent(this, listener, file, jsonContent.getBytes());
				int errorCode = DriveAuth.errorCode;
				if (errorCode == 0 || errorCode == -1) {
					Log.i("LocSync", "Uploaded on " + System.currentTimeMillis());
				}
			}
		}
	}

	@WorkerThread
	public final boolean uploadOdometers(@NonNull ChatListener listener) {
		String jsonContent = null;
		// Reads every per-region distance row. Rows whose distance is NULL are left out of the
		// JSON.
		Uri uri = TripStatContract.TRIPSTAT_URI.buildUpon().appendPath("PATH_QUERY_ALL_DISTANCES").build();
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (GpsUtils.moveToFirstSafely(cursor)) {
					try {
						JSONObject jsonRoot = new JSONObject();
						jsonRoot.put("ver", 1);
						jsonRoot.put("timestamp", System.currentTimeMillis());
						JSONArray jsonOdometers = new JSONArray();
						int idxDistSum = cursor.getColumnIndexOrThrow("_data7");
						int idxRegion = cursor.getColumnIndexOrThrow("_data10");
						int idxCountry = cursor.getColumnIndexOrThrow("_data12");
						int idxTimestamp = cursor.getColumnIndexOrThrow("_data5");
						do {
							if (!cursor.isNull(idxDistSum)) {
								JSONObject jsonOdo = new JSONObject();
								double distSum = cursor.getDouble(idxDistSum);
								String region = cursor.getString(idxRegion);
								String country = cursor.getString(idxCountry);
								long timestamp = cursor.getLong(idxTimestamp);
								// Distance and timestamp are written as strings, which is the form
								// restoreOdometers and the merge parser read back.
								jsonOdo.put("dist_sum", Double.valueOf(distSum).toString());
								jsonOdo.put("region", region);
								jsonOdo.put("country", country);
								jsonOdo.put("timestamp", Long.valueOf(timestamp).toString());
								jsonOdometers.put(jsonOdo);
							}
						} while (cursor.moveToNext());
						jsonRoot.put("odometers", jsonOdometers);
						jsonContent = jsonRoot.toString();
					} catch (JSONException je) {
						jsonContent = "";
					}
				} else {
					// With no rows, the content becomes an empty string. In that case the Drive
					// file is still looked up or created, but no upload is made, and the call
					// returns true with the sync time updated.
					jsonContent = "";
				}
			} finally {
				cursor.close();
			}
		}
		// A null cursor leaves the content null and the call returns false without touching Drive.
		if (jsonContent != null) {
			File file = getOdometersDriveFile(listener, true);
			if (file != null) {
				if (TextUtils.isEmpty(jsonContent)) {
					long nowIsTheTime = System.currentTimeMillis();
					GpsUtils.getAppPreferences(this).edit().putLong("LAST_AUTO_SYNC_ODOMETER_TIME", nowIsTheTime).apply();
					Log.i("OdoSync", "Nothing to upload on " + System.currentTimeMillis());
					return true;
				} else {
					DriveAuth.updateFileContent(this, listener, file, jsonContent.getBytes());
					int errorCode = DriveAuth.errorCode;
					// A successful upload, with error code 0 or -1, records the time read by the
					// 10-minute auto-sync check in the insert_tripstat handler.
					if (errorCode == 0 || errorCode == -1) {
						long nowIsTheTime = System.currentTimeMillis();
						GpsUtils.getAppPreferences(this).edit().putLong("LAST_AUTO_SYNC_ODOMETER_TIME", nowIsTheTime).apply();
						Log.i("OdoSync", "Uploaded on " + System.currentTimeMillis());
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void enqueueInsertTelemetry(@NonNull Context context, @NonNull Location location, @Nullable Route activeRoute, @Nullable Vehicle vehicle) {
		context = context.getApplicationContext();
		Intent intent = new Intent(context, TripStatsJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_telemetry");
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_location", location);
		// Route and vehicle are bundled only as a pair, which matches the handler's rule that it
		// uses both or neither.
		if (activeRoute != null && vehicle != null) {
			Bundle bundle = GpsUtils.createBundleFromPairs(new String[]{
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_route",
					"com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_vehicle",
			}, activeRoute, vehicle);
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.bundle", bundle);
		}
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	public static void enqueueLocationSyncAddUser(@NonNull FragmentActivity activity, @NonNull String emailAddress, @Nullable String displayName) {
		Context context = activity.getApplicationContext();
		Intent intent = new Intent(context, TripStatsJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.location_sync_add_user");
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_email_address", emailAddress);
		// An empty display name is not sent. The handler reads the name but does not use it either
		// way.
		if (!TextUtils.isEmpty(displayName)) {
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_display_name", displayName);
		}
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	/// <summary>
	/// Creates request intent to enable odometer sync with Drive
	/// </summary>
	public static void enqueueEnableSync(@NonNull Context context) {
		context = context.getApplicationContext();
		Intent intent = UiHelpers.createIntent(context, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.enable_sync");
		// The request code is sent as a string because parseRequestCode reads it with
		// getStringExtra.
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_request_code", Integer.toString(241));
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	public static void enqueueDeletePendingReport(long reportId, @NonNull Context context) {
		context = context.getApplicationContext();
		Intent intent = UiHelpers.createIntent(context, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.delete_pending_report");
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_id", reportId);
		enqueueWork(context, TripStatsJobIntentService.class, 2147482647, intent);
	}

	public static void enqueueInsertFailedReport(@NonNull ContextWrapper context, @NonNull LatLon location, @Nullable Long id,
												 @Nullable String streetViewId, @Nullable Float heading, @Nullable Long timestamp, @NonNull Integer subject, @Nullable String body) {
		Context appContext = context.getApplicationContext();
		Intent intent = UiHelpers.createIntent(appContext, TripStatsJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_failed_report");
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lat", location.latitude);
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_lon", location.longitude);
		// Optional values are left out when null, so the handler sees its defaults. A missing id
		// inserts a new report, and a missing timestamp becomes the current time.
		if (id != null) {
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_id", id.longValue());
		}
		// The Street View id and heading are sent only as a pair, which matches the handler, since
		// it stores them only together.
		if (streetViewId != null && heading != null) {
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_streetview_id", streetViewId);
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_heading", heading.floatValue());
		}
		if (timestamp != null) {
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_timestamp", timestamp.longValue());
		}
		intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_subject", subject.intValue());
		if (body != null) {
			intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_body", body);
		}
		enqueueWork(appContext, TripStatsJobIntentService.class, 2147482647, intent);
	}
}
