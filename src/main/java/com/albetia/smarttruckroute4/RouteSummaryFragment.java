/*
 * Builds the route summary screen for the route held by RouteRepository. It shows a bold
 * destination title, a details line and a list of per-group distances read from the routeshapes
 * table. onCreateView inflates the layout, sets compactLayout according to whether a sidebar
 * exists, caches the three text views and then calls updateSummary, which relies on those views
 * already being set. formatArrivalTime turns a minute offset into a clock or date-time string and
 * is used for the arrival estimate in the details line.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.Route;

import java.util.Collections;
import java.util.TimeZone;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RouteSummaryFragment
		extends Fragment
{
	/**
	 * True when the inflated layout has a sidebar; it selects the compact string resources and
	 * separators throughout updateSummary.
	 */
	public boolean compactLayout;
	/**
	 * Its midDistance is passed to formatArrivalTime as minutes from now; while it is null the
	 * arrival estimate shows "???".
	 */
	public RouteLeg trip;
	public TextView titleView, detailsView, directionsView;

	/**
	 * Adds the rounded minutes to the current time. It uses a time-only format when the result
	 * falls on today's day of year and a date-time format otherwise. The place's time zone is used
	 * only when it is a known ID.
	 */
	public static String formatArrivalTime(Context context, double minutesFromNow, Placemark place) {
		// Math.round rounds half up, so 89.5 becomes 90 minutes, which is added as 5,400,000 ms.
		int minutes = Long.valueOf(Math.round(minutesFromNow)).intValue();
		Date when = new Date();
		long now = System.currentTimeMillis();
		long alarmTime = now + TimeUnit.MINUTES.toMillis(minutes);
		when.setTime(alarmTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(when);
		// Compares only the day-of-year fields, both taken in the device's default zone.
		boolean sameDay = calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		TimeZone tz = null;
		if (place != null) {
			final String timeZone = place.timeZoneId;
			if (!TextUtils.isEmpty(timeZone)) {
				// The ID is checked against the known list because TimeZone.getTimeZone silently
				// falls back to GMT for unknown IDs; an unknown ID is logged and the device zone
				// is used.
				if (Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone))
					tz = TimeZone.getTimeZone(timeZone);
				else Log.w("STR", String.format("Invalid Time Zone Id: %s", timeZone.toString()));
			}
		}
		java.text.DateFormat formatter;
		// When the place is in a different zone from the device, the zone is always shown so the
		// time is not mistaken for local time. Otherwise the user's show-timezone setting decides.
		if (tz != null && !TimeZone.getDefault().equals(tz)) {
			formatter = sameDay ? GpsUtils.getTimeFormatWithSeconds(context, true) : GpsUtils.getDateTimePattern(context, true);
			formatter.setTimeZone(tz != null ? tz : TimeZone.getDefault());
		} else {
			final boolean showTimeZone = SettingsPrefs.isShowTimezone(context);
			formatter = sameDay ? GpsUtils.getTimeFormatWithSeconds(context, showTimeZone) : GpsUtils.getDateTimePattern(context, showTimeZone);
		}
		return formatter.format(when);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.route_summary, container, false);
		// The compact texts are used when the layout contains a sidebar
		compactLayout = rootView.findViewById(R.id.content_sidebar) != null;
		titleView = (TextView) rootView.findViewById(R.id.route_summary_overview);
		detailsView = (TextView) rootView.findViewById(R.id.route_summary_details);
		directionsView = (TextView) rootView.findViewById(R.id.route_summary_directions);
		// Must run after the views above are assigned, since updateSummary writes to all three.
		updateSummary(rootView.getContext());
		return rootView;
	}

	public final void updateSummary(final Context context) {
		// When no route is loaded, nothing is changed and the views keep their earlier contents.
		final RouteRepository cursorMngr = RouteRepository.getInstance2();
		final Route route = cursorMngr.getRoute();
		if (route != null) {
			String destination = route.end.getDisplayName(true);
			titleView.setText(GpsUtils.highlightText(getString(R.string.summary_destination, destination), destination, new StyleSpan(Typeface.BOLD)));
			String type = null;
			// Maps each listed route type code to a label. Any other code leaves type null, which
			// hides both the details and the directions below.
			switch (route.type) {
				case 1: type = getString(2132017828); break;
				case 2: type = getString(2132017829); break;
				case 7: type = getString(2132017835); break;
				case 8: type = getString(2132017836); break;
				case 9: type = getString(2132017834); break;
				case 10: type = getString(2132017837); break;
				case 13: type = getString(2132017831); break;
				case 14: type = getString(2132017832); break;
				case 16: type = getString(2132017825); break;
				case 17: type = getString(2132017826); break;
				case 18: type = getString(2132017824); break;
				case 21: type = getString(2132017827); break;
				case 22: type = getString(2132017830); break;
				case 23: type = getString(2132017823); break;
				case 24: type = getString(2132017833); break;
			}
			final boolean metric = SettingsPrefs.isUseMetric(context);
			// The placemark loaded with arguments 0 and false supplies the time, distance and
			// layover totals. If it is missing, the details are hidden.
			final Placemark finish = cursorMngr.loadPlacemark(0, false);
			if (type != null && finish != null) {
				detailsView.setVisibility(View.VISIBLE);
				String time = GpsUtils.formatDurationMinutes(context, finish.timeToDest, false).toString();
				String distance = GpsUtils.formatDistance(context, finish.distToDest, metric, true, false).toString();
				CharSequence estimatedArrival = trip != null ? formatArrivalTime(context, trip.midDistance, cursorMngr.getLastPlacemark()) : "???";
				final ArrayList<String> options = new ArrayList<>();
				// avoidTolls only changes the wording and is ignored unless minimizeTolls is set.
				if (route.minimizeTolls) options.add(route.avoidTolls ? "tolls avoided" : "tolls minimized");
				if (route.avoidTunnels) options.add("tunnels avoided");
				if (route.avoidWeighStations) options.add("weigh stations avoided");
				if (route.avoidBorderCrossings) options.add("border crossings avoided");
				// Without options the help strings are used. With options the list is joined by ",
				// ", for example "tolls avoided, tunnels avoided", and passed as the second format
				// argument.
				if (options.isEmpty()) {
					detailsView.setText(compactLayout
									? getString(R.string.route_summary_help_compact, type, time, distance, estimatedArrival)
									: getString(R.string.route_summary_help_extended, type, time, distance, estimatedArrival)
					);
				} else {
					final StringBuilder buf = new StringBuilder();
					for (final String option : options) {
						if (buf.length() > 0) buf.append(", ");
						buf.append(option);
					}
					detailsView.setText(compactLayout
							? getString(R.string.route_summary_options_compact, type, buf, time, distance, estimatedArrival)
							: getString(R.string.route_summary_options_extended, type, buf, time, distance, estimatedArrival)
					);
				}
				// A limit of zero or less adds nothing. Otherwise the metric or imperial text is
				// appended to the details, following the same unit choice as the distance.
				final int speedLimit = SettingsPrefs.getMaxSpeedLimit(context);
				if (speedLimit > 0) {
					if (metric) {
						detailsView.append(compactLayout
										? getString(R.string.route_summary_speed_limit_metric_compact, Integer.toString(speedLimit))
										: getString(R.string.route_summary_speed_limit_metric, Integer.toString(speedLimit))
						);
					} else {
						detailsView.append(compactLayout
										? getString(R.string.route_summary_speed_limit_imperial_compact, Integer.toString(speedLimit))
										: getString(R.string.route_summary_speed_limit_imperial, Integer.toString(speedLimit))
						);
					}
				}
				// A positive layover goes on its own line in the error colour. The total shown is
				// travel time plus layover, so 240 plus 30 gives 270 minutes.
				final int layoverTime = finish.layoverTime;
				if (layoverTime > 0) {
					detailsView.append("\n");
					CharSequence layover = GpsUtils.formatDurationMinutes(context, layoverTime, true);
					CharSequence arrival = GpsUtils.formatDurationMinutes(context, finish.timeToDest + layoverTime, false);
					final String layoverText = getString(R.string.route_summary_layover, layover, arrival);
					detailsView.append(GpsUtils.highlightText(layoverText, layoverText, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.error_text_color))));
				}
				final ArrayList<Placemark> crossings = new ArrayList<>();
				final SQLiteDatabase db = cursorMngr.dbHelper.getReadableDatabase();
				// Sums _rdata4 for each distinct _rdata13 value, giving one row per group in _id
				// order. The other columns come from a row within each group.
				final String sql = "SELECT SUM(`_rdata4`) AS '_rdata16', `_rdata12`, `_rdata13`, `_rdata14` FROM `routeshapes` GROUP BY `_rdata13` ORDER BY `_id` ASC";
				final Cursor cursor = db.rawQuery(sql, null);
				try {
					// Rows are read only when the cursor exists and could be moved to its first
					// row; otherwise the list stays empty.
					if ((cursor != null) && GpsUtils.moveToFirstSafely(cursor)) {
						do {
							final int totalLengthIndex = cursor.getColumnIndexOrThrow("_rdata16");
							final int streetIndex = cursor.getColumnIndexOrThrow("_rdata12");
							final int directionIndex = cursor.getColumnIndexOrThrow("_rdata13");
							final int exitNumberIndex = cursor.getColumnIndexOrThrow("_rdata14");
							// Null columns fall back to -1.0, an empty string or -1 so that a
							// Placemark can still be built.
							final double totalLength = cursor.isNull(totalLengthIndex) ? -1.0 : cursor.getDouble(totalLengthIndex);
							final String street = cursor.isNull(streetIndex) ? "" : cursor.getString(streetIndex);
							final String direction = cursor.isNull(directionIndex) ? "" : cursor.getString(directionIndex);
							final int exitNumber = cursor.isNull(exitNumberIndex) ? -1 : cursor.getInt(exitNumberIndex);
							Integer[] intersectionTypes = { null, null, null };
							String[] names = { null, null, null };
							String[] direction0 = { null, null, null };
							String[] stub = { null, null, null };
							Placemark place = new Placemark(
									street, direction, null, null, null, null,
									null, exitNumber,
									null, totalLength, 0.0, null, -1,
									0.0F, 0.0F, null, -1, 0.0, 0.0, -1, 0.0, 0.0, -1,
									null, intersectionTypes, names, direction0, stub, null, null,
									0, null, false);
							crossings.add(place);
						} while (cursor.moveToNext());
					}
				} finally {
					// Closing in finally releases the cursor even when getColumnIndexOrThrow
					// throws for a missing column.
					if (cursor != null) cursor.close();
				}
				final List<Placemark> leaveCurrentRoads = Collections.unmodifiableList(crossings);
				// Directions are shown only when there are at least two groups; zero or one group
				// hides the view.
				if (leaveCurrentRoads.size() > 1) {
					final StringBuilder dirs = new StringBuilder();
					for (final Placemark direction : leaveCurrentRoads) {
						// Entries are separated by a newline in the compact layout and by four
						// spaces otherwise.
						if (dirs.length() > 0) dirs.append(compactLayout ? "\n" : "    ");
						CharSequence stage = GpsUtils.formatDistance(context, direction.distToDest, metric, true, false).toString();
						// Spaces become non-breaking so that each name and its distance never wrap
						// apart.
						stage = (direction.exitName + ": " + stage).replaceAll(" ", "\u00A0");
						dirs.append(stage);
					}
					directionsView.setText(dirs.toString());
					directionsView.setVisibility(View.VISIBLE);
				} else directionsView.setVisibility(View.GONE);
			} else { detailsView.setVisibility(View.GONE); directionsView.setVisibility(View.GONE); }
		}
	}

} // RouteSummaryFragment
