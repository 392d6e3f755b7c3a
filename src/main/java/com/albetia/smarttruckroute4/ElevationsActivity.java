/*
 * Shows a route's elevation profile as an area chart inside a WebView. onCreate sets up the
 * toolbar, a WebView with JavaScript and file access, a global-layout callback and the two zoom
 * buttons, and reads the route leg from the launching intent into navInfo. buildChartPage takes
 * the chart dimensions and averages the stored elevation samples into one row per rounded mile. It
 * writes a complete Google Charts HTML page into the app's files directory and then points the
 * WebView at that file. The "You are here" marker appears only when navInfo is non-null with
 * routeId 0.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import layout.LayoutCallback;

import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.map.BaseActivity;

import com.albetia.common.NoVerticalScrollWebView;
import com.albetia.route_lib.model.ElevationProfile;

import app.route.RouteRepository;
import app.route.RouteLeg;

import app.ui2.ElevationZoomListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.map.util.GpsUtils;

public class ElevationsActivity extends BaseActivity {

	public NoVerticalScrollWebView webView;
	public float density;
	public Point screenSize;
	/**
	 * Route leg sent by the launching screen; when it is null or its routeId isn't 0,
	 * buildChartPage draws no position marker.
	 */
	public RouteLeg navInfo;
	public double scale = 1.0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_elevations);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		density = getResources().getDisplayMetrics().density;

		this.webView = (NoVerticalScrollWebView) findViewById(R.id.elevation_webview);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setBackgroundColor(ContextCompat.getColor(this, R.color.All_white));
		webView.setVerticalScrollBarEnabled(false);
		// The listener sits on the WebView's view tree observer, so it is called on layout passes
		// of that tree.
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 4));

		((ImageView) findViewById(R.id.elevation_zoom_in)).setOnClickListener(new ElevationZoomListener(this, 0));

		((ImageView) findViewById(R.id.elevation_zoom_out)).setOnClickListener(new ElevationZoomListener(this, 1));

		// The key is the sender's full extra name; both screens must use the same string for the
		// leg to arrive.
		this.navInfo = (RouteLeg) GpsUtils.getParcelableExtraTyped(getIntent(),
				"com.albetia.smarttruckroute4.au.RouteDetailsActivity" +
						".extra_nav_info", RouteLeg.class);

	}

	/**
	 * Builds the chart page in one pass: rows are streamed to the file while samples are read, and
	 * the vertical axis maximum is only known after the last row, so the options block is written
	 * after the data array.
	 */
	public final void buildChartPage(int viewWidth, int viewHeight) {
		// Only an explicit MODE_NIGHT_YES default counts as dark; follow-system and all other
		// modes get the light palette.
		boolean dark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;

		try {
			// The same file name is used on every call, so each build overwrites the previous
			// page.
			File file = new File(getFilesDir(), "elevation_profile.html");
			FileOutputStream fos = new FileOutputStream(file);

			try {
				// altitudeSum and avgAltitudeCount collect the samples of the open mile bucket,
				// mileStr holds that bucket's label, and regionStr holds the pending region
				// annotation as a JavaScript literal, either a quoted name or null.
				double altitudeSum = 0;
				int avgAltitudeCount = 0;
				double maxY = 0;
				String mileStr = null;
				String regionStr = null;
				String prevRegion = null;

				// getBytes() uses the platform default charset, which on Android is UTF-8,
				// matching the charset declared in the meta tag.
				fos.write(
						("<html>\n" + "<head>\n" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n").getBytes());
				fos.write(
						("<script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n").getBytes());
				fos.write(("<script type=\"text/javascript\">\n").getBytes());
				fos.write(("google.charts.load('current', {'packages':['corechart']});\n").getBytes());
				fos.write(("google.charts.setOnLoadCallback(drawCharts);\n").getBytes());
				fos.write(("function drawCharts() {\n").getBytes());
				fos.write(("var data = new google.visualization.DataTable();\n").getBytes());
				// Every row written below fills these six columns in order: mile, feet, 'here',
				// 'You are', region name, 'Entering', with null for an unused annotation.
				fos.write(("data.addColumn('number', 'X');\n").getBytes());
				fos.write(("data.addColumn('number', 'Y');\n").getBytes());
				fos.write(("data.addColumn({type:'string', role:'annotation'});\n").getBytes());
				fos.write(("data.addColumn({type:'string', role:'annotation'});\n").getBytes());
				fos.write(("data.addColumn({type:'string', role:'annotation'});\n").getBytes());
				fos.write(("data.addColumn({type:'string', role:'annotation'});\n").getBytes());
				fos.write(("data.addRows([\n").getBytes());

				List<ElevationProfile> profiles = RouteRepository.getInstance2().loadElevationProfiles();

				// mile of the current position, marked with "You are here"
				String currData = null;
				if (!profiles.isEmpty()) {
					// Example: the last sample at 16093 m with midTime 8047 leaves 8046, and 8046
					// × 0.000621371 ≈ 5.0, so currData becomes "5" and the row for mile 5 gets the
					// marker.
					double totalDistance = profiles.get(profiles.size() - 1).distFromStart;
					if (navInfo != null && navInfo.routeId == 0) {
						totalDistance -= navInfo.midTime;
						// A negative difference leaves currData null, so no row matches it.
						if (!(totalDistance < 0)) {
							// meters to miles
							currData = String.format(Locale.US, "%.0f",
									totalDistance * 0.000621371);
						}
					}
				}

				String line;
				for (ElevationProfile ep : profiles) {
					// The first sample only seeds prevRegion, so the starting region gets no
					// annotation; a null region is kept as "".
					if (prevRegion == null) {
						prevRegion = ep.region != null ? ep.region : "";
					} else if (!prevRegion.equals(ep.region)) {
						regionStr = ep.region != null ? "'" + ep.region + "'" : "null";
						prevRegion = ep.region != null ? ep.region : "";
					}
					// Samples without altitude add no height and no row, but they still update the
					// region tracking above.
					if (ep.altitude != null) {
						// meters to miles
						double miles = ep.distFromStart * 0.000621371;
						// Buckets are rounded whole miles. 800 m gives 0.497, which becomes "0",
						// and 1600 m gives 0.994, which becomes "1", so bucket "1" gathers samples
						// from about 0.5 to 1.5 miles.
						line = String.format(Locale.US, "%.0f", miles);
						double altitude = ep.altitude;
						double y;
						if (mileStr == null) {
							mileStr = line;
							avgAltitudeCount = 1;
							altitudeSum = altitude;
						} else if (!mileStr.equals(line)) {
							String overlay;
							// 'Entering' is shown only when a real region name is pending.
							if (regionStr == null || "null".equals(regionStr)) {
								overlay = "null";
							} else {
								overlay = "'Entering'";
							}
							// average altitude of the mile, meters to feet
							y = altitudeSum / avgAltitudeCount * 3.28084;
							if (y > maxY) {
								maxY = y;
							}

							// Only the bucket whose label equals currData gets the two "You are
							// here" annotations.
							if (mileStr.equals(currData)) {
								fos.write(String.format(Locale.US, "[%s, %.0f, 'here', 'You are', %s, %s], ", mileStr, y, regionStr, overlay).getBytes());
							} else {
								fos.write(String.format(Locale.US, "[%s, %.0f, null, null, %s, %s], ", mileStr, y, regionStr, overlay).getBytes());
							}

							altitudeSum = altitude;
							// Resetting to "null" puts a region name on a single row. A change
							// seen at the first sample of a new mile has already gone out with the
							// previous bucket's row.
							regionStr = "null";
							mileStr = line;
							avgAltitudeCount = 1;
						} else {
							altitudeSum += altitude;
							avgAltitudeCount++;
						}
					}
				}

				// The last bucket is still open after the loop. The count becomes non-zero only
				// once some sample had an altitude, which also guarantees that mileStr is set.
				if (avgAltitudeCount != 0) {
					String overlay;
					if (regionStr == null || "null".equals(regionStr)) {
						overlay = "null";
					} else {
						overlay = "'Entering'";
					}
					double y = altitudeSum / avgAltitudeCount * 3.28084;
					if (y > maxY) {
						maxY = y;
					}
					// The row format matches the loop's; the trailing ", " is accepted inside a
					// JavaScript array literal.
					if (mileStr.equals(currData)) {
						fos.write(String.format(
								Locale.US,
								"[%s, %.0f, 'here', 'You are', %s, %s], ", mileStr, y, regionStr, overlay).getBytes());
					} else {
						fos.write(String.format(Locale.US, "[%s, %.0f, null, null, %s, %s], ", mileStr, y, regionStr, overlay).getBytes());
					}

				}

				// mileStr is reused from here on as the vertical axis maximum. With no positive
				// height the maximum is 20.0. Otherwise 10% headroom, at least 20 ft, is added,
				// and peaks under 80 ft get a fixed 100. Examples: 1500 gives 1650.0, 150 gives
				// 170.0, 50 gives 100.0.
				if (maxY <= 0) {
					mileStr = String.format(Locale.US, "%.1f", 20.0);
				} else {
					double diff = maxY * 0.1;
					if (diff < 20) {
						diff = 20;
					}
					if (maxY < 80) {
						maxY = 100;
					} else {
						maxY += diff;
					}
					mileStr = String.format(Locale.US, "%.1f", maxY);
				}

				fos.write(("]);\n").getBytes());
				fos.write(("var options = {\n").getBytes());
				// The chart area takes the dimensions passed in, and the same numbers size the div
				// below in pixels.
				fos.write(("chartArea: {left: '10%', top: 15, right: 15, bottom: 70, width: " + viewWidth + ", height: " + viewHeight + "},\n").getBytes());
				fos.write(("tooltip: {trigger: 'none'},\n").getBytes());
				// Dark mode uses a grey background with white axis text; the light branch mirrors
				// it with black text.
				if (dark) {
					fos.write(("backgroundColor: '#424242',\n").getBytes());
					fos.write(("hAxis: {title: 'Miles', titleTextStyle: { color: '#FFFFFF' }, textStyle: {color: '#FFFFFF'}, gridLines: {color: '#E0E0E0'}, baselineColor: '#E0E0E0'},\n").getBytes());
					fos.write(String.format(
							Locale.US,
							"vAxis: {title: 'Elevation (ft)', titleTextStyle: { color: '#FFFFFF' }, viewWindow:{max: %s}, textStyle: {color: '#FFFFFF'}, gridLines: {color: '#E0E0E0'}, baselineColor: '#E0E0E0'},\n", mileStr).getBytes());
				} else {
					fos.write(("backgroundColor: '#FFFFFF',\n").getBytes());
					fos.write(("hAxis: {title: 'Miles', titleTextStyle: { color: '#000000' }, textStyle: {color: '#000000'}, gridLines: {color: '#AAAAAA'}, baselineColor: '#AAAAAA'},\n").getBytes());
					fos.write(String.format(
							Locale.US,
							"vAxis: {title: 'Elevation (ft)', titleTextStyle: { color: '#000000' }, viewWindow:{max: %s}, textStyle: {color: '#000000'}, gridLines: {color: '#AAAAAA'}, baselineColor: '#AAAAAA'},\n", mileStr).getBytes());
				}
				fos.write(("curveType: 'function',\n").getBytes());
				if (dark) {
					fos.write(("annotations: {textStyle: {color: '#4FC3F7'}, stem: {color: '#4FC3F7'}},\n").getBytes());
				} else {
					fos.write(("annotations: {textStyle: {color: '#039BE5'}, stem: {color: '#039BE5'}},\n").getBytes());
				}
				fos.write(("colors: ['brown'],\n").getBytes());
				fos.write(("areaOpacity: 0.5,\n").getBytes());
				fos.write(("legend: {position: 'none'},\n").getBytes());
				fos.write(("};\n").getBytes());
				fos.write(("var chart = new google.visualization.AreaChart(document.getElementById('chart_div'));\n").getBytes());
				fos.write(("chart.draw(data, options);\n").getBytes());
				fos.write(("}\n").getBytes());
				fos.write(("</script>\n").getBytes());
				fos.write(("</head>\n").getBytes());
				if (dark) {
					fos.write(("<body style=\"background-color: #424242;\">\n").getBytes());
				} else {
					fos.write(("<body style=\"background-color: #FFFFFF;\">\n").getBytes());
				}
				// The id must match the getElementById('chart_div') call in the script above.
				fos.write(("<div id=\"chart_div\" style=\"width: " + viewWidth + "px; height: " + viewHeight + "px;\">\n").getBytes());
				fos.write(("</div>\n").getBytes());
				fos.write(("</body>\n").getBytes());
				fos.write(("</html>\n").getBytes());
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when a write throws; the IOException
				// then skips loadUrl below.
				fos.close();
			}

			// The page is loaded only after the file is closed, so the WebView reads the complete
			// page; the chart loader script itself is fetched from the network.
			webView.loadUrl("file://" + file.getAbsolutePath());
		} catch (IOException e) {
			// the chart is simply not shown
		}

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow finishes the activity directly rather than going through back handling.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
