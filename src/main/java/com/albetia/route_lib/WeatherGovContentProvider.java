/*
 * A read-only content provider that, for a query URI carrying latitude and longitude, fetches
 * current conditions from the weather.gov MapClick endpoint as JSON and returns them as a one-row
 * cursor. The static UriMatcher routes URIs, but query serves only the server-query path, while
 * the directory and item paths are recognised by getType alone. HttpFetcher streams the answer
 * into a file in the cache directory through a WeatherGovDownloadSink. parseWeatherJson reads that
 * file only after execute reports success, and the file is deleted afterwards. Insert, delete and
 * update throw.
 */
package com.albetia.route_lib;

import app.common.UiHelpers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import app.map.HttpFetcher;

import app.route.WeatherGovDownloadSink;
import app.route.WeatherGovContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"UnnecessaryLabelOnBreakStatement", "LabeledStatement"})
public class WeatherGovContentProvider extends ContentProvider {

	// Filled once in the static block; match returns NO_MATCH for unknown URIs, which then fall to
	// the default branches in getType and query.
	public static final UriMatcher uriMatcher;

	private static final String AUTHORITY = "com.albetia.smarttruckroute4.au.route_lib.provider.weathergov";

	private static final String PATH = "weathergov";

	private static final String QUERY_WEATHER_FROM_SERVER = "query_weather_from_server";

	private static final int CODE_WEATHERGOV_DIR = 1;

	private static final int CODE_WEATHERGOV_ITEM = 2;

	private static final int CODE_QUERY_WEATHER_FROM_SERVER = 3;

	static {
		// The "#" wildcard matches only numeric segments, so
		// ".../weathergov/query_weather_from_server" matches the literal third pattern, not the
		// item pattern.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH, CODE_WEATHERGOV_DIR);
		uriMatcher.addURI(AUTHORITY, PATH + "/#", CODE_WEATHERGOV_ITEM);
		uriMatcher.addURI(AUTHORITY, PATH + "/" + QUERY_WEATHER_FROM_SERVER, CODE_QUERY_WEATHER_FROM_SERVER);
	}

	// Reads the weather.gov JSON answer into a single-row cursor; null if nothing usable was found.
	public static MatrixCursor parseWeatherJson(FileInputStream inputStream) {
		MatrixCursor matrixCursor = null;

		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(inputStream));
			// Lenient mode keeps small departures from strict JSON syntax from raising an
			// exception.
			reader.setLenient(true);

			// A top-level array or scalar returns null at once; the finally block still closes the
			// reader.
			if (reader.peek() != JsonToken.BEGIN_OBJECT)
				return null;
			reader.beginObject();

			String creationDate = null, creationDateLocal = null;
			String temperature = null, relativeHumidity = null, generalWindDirection = null, generalWindSpeed = null,
				gustWindSpeed = null, weather = null, weatherImage = null, visibility = null, slp = null, windChill = null;

			CURR_OBS_TOKENS_PARSING:
			{
				// Unknown top-level names are consumed whole by skipValue, nested objects
				// included, so the reader stays aligned; a repeated key overwrites the earlier
				// value.
				while (reader.hasNext()) {
					String name = reader.nextName();
					switch (name) {
						case "creationDate":
							// nextString throws on a JSON null, so nulls are skipped and the field
							// stays null; numeric tokens are returned as their text, so 72 is read
							// as "72".
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								creationDate = reader.nextString();
							}

							break;
						case "creationDateLocal":
							if (reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								creationDateLocal = reader.nextString();
							}

							break;
						case "currentobservation":
							// If "currentobservation" is null or not an object, it is skipped
							// whole and every observation field stays null.
							if (reader.peek() == JsonToken.BEGIN_OBJECT) {
								reader.beginObject();
								while (reader.hasNext()) {
									switch (reader.nextName()) {
										case "Temp":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												temperature = reader.nextString();
											}

											break;
										case "Relh":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												relativeHumidity = reader.nextString();
											}

											break;
										case "Winds":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												generalWindSpeed = reader.nextString();
											}

											break;
										case "Windd":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												generalWindDirection = reader.nextString();
											}

											break;
										case "Weather":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												weather = reader.nextString();
											}

											break;
										case "SLP":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												slp = reader.nextString();
											}

											break;
										case "Weatherimage":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												weatherImage = reader.nextString();
											}

											break;
										case "Visibility":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												visibility = reader.nextString();
											}

											break;
										case "Gust":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												gustWindSpeed = reader.nextString();
											}

											break;
										case "WindChill":
											if (reader.peek() == JsonToken.NULL) {
												reader.skipValue();
											} else {
												windChill = reader.nextString();
											}

											break;
										default:
											reader.skipValue();
											break;
									}
								}
								// Must pair with beginObject above, or the next nextName on the
								// outer object fails.
								reader.endObject();
							} else {
								reader.skipValue();
							}

							break;
						default:
							reader.skipValue();
							break;
					}
				}

				// The row is only built after the whole object closes, so truncated input ends in
				// an IOException, caught below, and the method returns null.
				reader.endObject();

				// One non-null raw string is enough for a row; an answer holding only "Weather"
				// gives a row whose other eleven columns are null.
				if (creationDate != null || creationDateLocal != null || temperature != null || relativeHumidity != null || generalWindSpeed != null
					|| generalWindDirection != null || gustWindSpeed != null || weather != null
					|| weatherImage != null || visibility != null || slp != null || windChill != null) {

					Long creationDateLong = null;
					if (!TextUtils.isEmpty(creationDate)) {
						try {
							// No time zone is set, so the text is read in the device's default
							// zone; parse reads from the start and ignores trailing text such as
							// seconds, and a ParseException leaves the value null.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
							Date date = dateFormat.parse(creationDate);
							creationDateLong = date.getTime();
						}
						catch (ParseException e) {
							/**/
						}
					}

					String creationDateLocalShort = null;
					if (!TextUtils.isEmpty(creationDateLocal)) {
						// Takes the fifth space-separated token; for "a b c d e f" that is "e",
						// and fewer than five tokens leave it null.
						String[] creationDateParts = creationDateLocal.split(" ");
						if (creationDateParts != null && creationDateParts.length >= 5) creationDateLocalShort = creationDateParts[4];
					}

					// Each numeric field is parsed the same way: "71" becomes 71.0, while text
					// such as "NA" throws NumberFormatException and leaves the column null.
					// Weather, image and wind-chill values stay strings.
					Double temperatureDouble = null;
					if (!TextUtils.isEmpty(temperature)) {
						try {
							temperatureDouble = Double.parseDouble(temperature);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double relativeHumidityDouble = null;
					if (!TextUtils.isEmpty(relativeHumidity)) {
						try {
							relativeHumidityDouble = Double.parseDouble(relativeHumidity);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double generalWindSpeedDouble = null;
					if (!TextUtils.isEmpty(generalWindSpeed)) {
						try {
							generalWindSpeedDouble = Double.parseDouble(generalWindSpeed);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double generalWindDirectionDouble = null;
					if (!TextUtils.isEmpty(generalWindDirection)) {
						try {
							generalWindDirectionDouble = Double.parseDouble(generalWindDirection);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double gustWindSpeedDouble = null;
					if (!TextUtils.isEmpty(gustWindSpeed)) {
						try {
							gustWindSpeedDouble = Double.parseDouble(gustWindSpeed);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double visibilityDouble = null;
					if (!TextUtils.isEmpty(visibility)) {
						try {
							visibilityDouble = Double.parseDouble(visibility);
						}
						catch (NumberFormatException ignored) {
						}
					}

					Double slpDouble = null;
					if (!TextUtils.isEmpty(slp)) {
						try {
							slpDouble = Double.parseDouble(slp);
						}
						catch (NumberFormatException ignored) {
						}
					}

					// Column order must match the order of the add calls below, since MatrixCursor
					// fills columns by position.
					String[] projection = new String[] {"_data24", "_data199", "_data204", "_data210", "_data211", "_data212",
						"_data218", "_data201", "_data203", "_data219", "_data208", "_data220"};
					matrixCursor = new MatrixCursor(projection);

					// Values follow the projection, so "_data24" gets the creation time in
					// milliseconds and "_data220" gets the wind-chill string.
					matrixCursor.newRow()
						.add(creationDateLong)
						.add(creationDateLocalShort)
						.add(temperatureDouble)
						.add(relativeHumidityDouble)
						.add(generalWindSpeedDouble)
						.add(generalWindDirectionDouble)
						.add(gustWindSpeedDouble)
						.add(weather)
						.add(weatherImage)
						.add(visibilityDouble)
						.add(slpDouble)
						.add(windChill);
				}
			}
		}
		catch (IOException ignored) {
		}
		finally {
			// Closing the JsonReader closes the wrapped InputStreamReader and the FileInputStream,
			// so the file is closed before the caller deletes it.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ignored) {
				}
			}
		}

		return matrixCursor;
	}

	@Override
	public final boolean onCreate() {
		// Nothing is set up here; all work happens per query.
		return true;
	}

	@Override
	public final String getType(Uri uri) {
		// The MIME subtype joins authority and path; the server-query path and unknown URIs give
		// null.
		return switch (uriMatcher.match(uri)) {
			case CODE_WEATHERGOV_DIR ->
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "_" + PATH;

			case CODE_WEATHERGOV_ITEM ->
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "_" + PATH;

			default -> null;
		};
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// Only the server-query path is handled; directory and item URIs throw like unknown ones.
		switch (uriMatcher.match(uri)) {
			case CODE_QUERY_WEATHER_FROM_SERVER: {
				// The raw parameter text goes both into the request and into the cache file name,
				// so lat "38.9" and lon "-77.0" give "38.9_-77.0.json".
				String latStr = uri.getQueryParameter("PARAM_LAT");
				String lonStr = uri.getQueryParameter("PARAM_LON");

				HttpFetcher fetcher = new HttpFetcher();

				fetcher.addUrl("https://forecast.weather.gov/MapClick.php");
				fetcher.post = false;
				fetcher.connectTimeout = 5000;
				fetcher.readTimeout = 30000;
				fetcher.doInput = true;
				fetcher.addParam("lat", latStr);
				fetcher.addParam("lon", lonStr);
				fetcher.addParam("FcstType", "json");

				Context context = getContext();
				// Without a context, nothing is downloaded and the method returns null.
				if (context != null) {
					File cacheDir = context.getCacheDir();
					File inputFile = new File(cacheDir, latStr + "_" + lonStr + ".json");
					// The parameters form part of the file name, so a value with separators or
					// ".." could resolve outside the cache directory; then the method returns null
					// without downloading.
					if (!isInsideDir(cacheDir, inputFile)) break;

					// The downloaded file is always removed, whatever the outcome.
					DOWNLOAD_PARSE:
					{
						try {
							fetcher.streamConsumer = new WeatherGovDownloadSink(inputFile, 0);
							boolean queryResult = fetcher.execute();
							// Breaking out of the labeled block skips parsing, but the finally
							// below still deletes the file.
							if (!queryResult) break DOWNLOAD_PARSE;
							try {
								// elapsedRealtime is monotonic, so the logged duration is
								// unaffected by wall-clock changes.
								long start = SystemClock.elapsedRealtime();

								// If the sink never created the file, FileInputStream throws
								// FileNotFoundException, which is swallowed and leaves the cursor
								// null.
								cursor = parseWeatherJson(new FileInputStream(inputFile));

								if (cursor == null)
									Log.i("WeatherGovService", String.format(Locale.US, "%s failed in %.1f sec", inputFile.getName(), (SystemClock.elapsedRealtime() - start) / 1000.0));
								else
									Log.i("WeatherGovService", String.format(Locale.US, "%s processed in %.1f sec", inputFile.getName(), (SystemClock.elapsedRealtime() - start) / 1000.0));
							}
							catch (FileNotFoundException ignored) {
							}
						}
						finally {
							// The result of delete is not checked.
							inputFile.delete();
						}
					}
				}

				break;
			}

			default:
				throw new IllegalArgumentException(UiHelpers.concatUri(uri, "unsupported query for: "));
		}

		// The cursor watches WeatherGovContract.CONTENT_URI for change notifications, not the URI
		// that was queried.
		Context context = getContext();
		if (context != null && cursor != null) {
			cursor.setNotificationUri(context.getContentResolver(), WeatherGovContract.CONTENT_URI);
		}

		return cursor;
	}

	// Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	// stops sibling prefixes: for dir "/c" and file "/c2/x.json", "/c2/x.json" does not start with
	// "/c/", so the result is false. An IOException also gives false.
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	// Like delete and update, always throws, so the provider can only be read.
	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		// Implement this to handle requests to insert a new row.
		throw new UnsupportedOperationException(UiHelpers.concatUri(uri, "Not implemented: "));
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		// Implement this to handle requests to delete one or more rows.
		throw new UnsupportedOperationException(UiHelpers.concatUri(uri, "Not implemented: "));
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Implement this to handle requests to update one or more rows.
		throw new UnsupportedOperationException(UiHelpers.concatUri(uri, "Not implemented: "));
	}
}
