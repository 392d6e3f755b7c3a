/*
 * Shows a screen for electronic logging (ELD) duty statuses, with start and end hour fields, a
 * range spinner and a WebView that displays charts built here. The start and end of a custom
 * window are read from app preferences at creation. The refresh menu item records the current
 * status with TripStatsJobIntentService and then asks it for the status intervals in either that
 * custom window or a preset window ending now. writeTimelineHtml turns a list of EldStatusInfo
 * intervals into a Google Charts HTML page in the app files directory and loads it into the
 * WebView. onCreate must fill statusLabels before writeTimelineHtml runs, because every chart row
 * reads from it.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import layout.LayoutCallback;

import app.sort.VoiceComparator;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.map.BaseActivity;
import app.broadcast.ServiceResultReceiver;
import androidx.appcompat.app.AlertDialog;
import app.settings.SettingsPrefs;
import app.ui2.DialogActionListener2;
import app.ui2.EldArrayAdapter;
import app.ui2.EldDatePickerListener;
import app.ui2.ItemSelectionListener;
import app.ui2.NamedValue;
import app.ui2.TripStatsServiceConnection;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Status codes 0 to 3 index statusLabels, statusColors, and the per-status totals inside
 * writeTimelineHtml, so all of these arrays keep the same order.
 */
public class EldActivity extends BaseActivity {
  public static final int DEFAULT_MODE = 0;

  public TextView startHourView, endHourView;
  public Spinner rangeSpinner;
  public WebView webView;

  public final int[] statusIndices = { 0, 1, 2, 3 };
  public final String[] statusColors = {"#6666FF", "#FF6666", "#DAA520", "#00BB00"};
  /**
   * hourOffsets is read by position against the spinner choices: entry i is the number of hours
   * before now for spinner item i, and index 0 means the custom start and end window.
   */
  public int[] hourOffsets;
  public String[] statusLabels;

  /**
   * Epoch milliseconds bounding the custom window; refresh uses them when the stored range
   * position is 0.
   */
  public long eldHourStart, eldHourEnd;
  public final ServiceResultReceiver tripStatsReceiver = new ServiceResultReceiver(this, 4);
  public final TripStatsServiceConnection statusListener = new TripStatsServiceConnection(this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_eld);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);

    // Registered here and unregistered in onDestroy; without the unregister, LocalBroadcastManager
    // would keep a reference to the destroyed activity.
    IntentFilter filter = new IntentFilter(
      "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service");
    LocalBroadcastManager.getInstance(this).registerReceiver(tripStatsReceiver, filter);

    eldHourStart = GpsUtils.getAppPreferences(this).getLong("PREFS_ELD_HOUR_START",
      System.currentTimeMillis());
    // With no saved end, the end defaults to the start, so a first run gives an empty window at
    // the current time.
    eldHourEnd = GpsUtils.getAppPreferences(this).getLong("PREFS_ELD_HOUR_END",
      eldHourStart);

    // The full label strings are used when the inflated layout has a view with id content;
    // otherwise the short variants are used.
    boolean darkMode = findViewById(R.id.content) != null;
    
    // Labels are upper-cased and placed in status-code order, so statusLabels[2] is the label for
    // status 2.
    statusLabels = new String[] { 
      getString(darkMode ? R.string.log_off : R.string.log_off_short).toUpperCase(), 
      getString(darkMode ? R.string.log_driving : R.string.log_driving_short).toUpperCase(),
      getString(darkMode ? R.string.log_maintenance : R.string.log_maintenance_short).toUpperCase(),
      getString(darkMode ? R.string.log_waiting : R.string.log_waiting_short).toUpperCase()
    };
    
    startHourView = (TextView) findViewById(R.id.eld_start_hour);
    startHourView.setOnClickListener(new EldDatePickerListener(this, 0));
    endHourView = (TextView) findViewById(R.id.eld_end_hour);
    endHourView.setOnClickListener(new EldDatePickerListener(this, 1));
    
    rangeSpinner = (Spinner) findViewById(R.id.eld_range_spinner);
    ArrayAdapter spinnerAdapter = new EldArrayAdapter(this, this, getResources().getStringArray(R.array.eld_range_options));
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    rangeSpinner.setAdapter(spinnerAdapter);
    hourOffsets = getResources().getIntArray(R.array.eld_range_offsets);
    rangeSpinner.setOnItemSelectedListener(new ItemSelectionListener(this, 0));

    webView = (WebView) findViewById(R.id.eld_web_view);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.setBackgroundColor(ContextCompat.getColor(this, R.color.amap_view_background));

    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    webView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutCallback(this, 3));
  }

  @Override
  public final void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(tripStatsReceiver);
    super.onDestroy();
  }

  // Quotes text for use inside a single-quoted JavaScript string
  private static String escapeJs(String value) {
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Rows come out in list order, and a single pass collects per-status durations and distances for
   * the two bar charts. The charts loader is pulled from gstatic, so the page only draws when the
   * network is reachable. If the output file cannot be opened, the method returns without touching
   * the WebView.
   */
  public final void writeTimelineHtml(ArrayList<EldStatusInfo> eldStatusInfos, long startHour, long endHour) {
    FileOutputStream file;
    try {
      File outputFile = new File(this.getFilesDir(), "eld_timeline.html");
      file = new FileOutputStream(outputFile);
    } catch (IOException e) {
      return;
    }

    try {
      boolean isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
      file.write("<html><head>\n".getBytes());

      file.write("<script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n".getBytes());
      file.write("<script type=\"text/javascript\">\n".getBytes());
      file.write("google.charts.load('current', {'packages':['timeline', 'corechart', 'bar']});\n".getBytes());
      file.write("google.charts.setOnLoadCallback(drawCharts);\n".getBytes());
      file.write("function drawCharts() {\n".getBytes());
      
      // Add the Timeline chart script
      file.write("var container_timeline = document.getElementById('eld_timeline');\n".getBytes());
      file.write("var chart_timeline = new google.visualization.Timeline(container_timeline);\n".getBytes());
      file.write("var data_timeline = new google.visualization.DataTable();\n".getBytes());
      file.write("data_timeline.addColumn({ type: 'string', id: 'Type' });\n".getBytes());
      file.write("data_timeline.addColumn({ type: 'string', id: 'Name' });\n".getBytes());
      file.write("data_timeline.addColumn({ type: 'string', role: 'style' });\n".getBytes());
      file.write("data_timeline.addColumn({ type: 'date', id: 'Start' });\n".getBytes());
      file.write("data_timeline.addColumn({ type: 'date', id: 'End' });\n".getBytes());
      file.write("data_timeline.addRows([\n".getBytes());
    
      // One transparent, zero-length row per label at startHour makes all four rows appear in
      // status order, even for statuses with no data. That keeps each row lined up with the colors
      // list.
      for (String status : statusLabels) {
        file.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n", 
          status, startHour, startHour).getBytes()); // placeholder
      }

      long[] duringHours = new long[4];
      double[] withinMiles = new double[4];
      boolean added = false;
      // Distances for status 2 are grouped by region code plus region name. For example, two
      // entries in the same region of 10 and 5 miles become one entry of 15.
      HashMap<String, NamedValue> cities = new HashMap<>();
      
      int infoCount = eldStatusInfos.size();
      for (int i = 0; i < infoCount; i++) {
        EldStatusInfo info = eldStatusInfos.get(i);
        long actualEnd = info.endTime;
        long actualStart = info.startTime;
        Integer logStatusObj = info.status;
        
        // Entries with no status or a status outside 0 to 3 are dropped entirely: they get no row
        // and add nothing to any total.
        if (logStatusObj == null)
          continue;
        
        int logStatus = logStatusObj;
        String cityName = info.regionName;
        double milesDist = info.distance;
        
        if (logStatus < 0 || logStatus > 3)
          continue;
        
        if (logStatus == 2) {
          String key = info.regionCode + cityName;
          if (cities.containsKey(key)) {
            NamedValue existing = cities.get(key);
            if (existing != null) {
              existing.value += milesDist;
            }
          } else {
            cities.put(key, new NamedValue(cityName, milesDist));
          }
        }
        
        // Labels go in unescaped, while times are raw epoch milliseconds fed to JavaScript Date.
        file.write(String.format(Locale.US, "['%s', '', null, new Date(%d), new Date(%d)],\n", 
          statusLabels[logStatus], actualStart, actualEnd).getBytes());
          
        // For example, an interval from 1,000,000 to 4,600,000 ms adds 3,600,000 ms (one hour) to
        // that status's total.
        duringHours[logStatus] += (actualEnd - actualStart);
        withinMiles[logStatus] += milesDist;
        added = true;
      }

      // in case there was no log message during the log period, we need to show at least one log message
      if (!added) {
        // This transparent row spans the whole requested window, so the timeline axis still covers
        // startHour to endHour.
        file.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n", 
          statusLabels[0], startHour, endHour).getBytes()); // no log messages
      }

      file.write("]);\n".getBytes());
      file.write("var options_timeline = {\n".getBytes());
      file.write("tooltip: {trigger: 'none'},\n".getBytes());
      file.write("avoidOverlappingGridLines: false,\n".getBytes());
      file.write(String.format("colors: ['%s', '%s', '%s', '%s'],\n", this.statusColors[0], this.statusColors[1], this.statusColors[2], this.statusColors[3]).getBytes());

      // A 48-hour window gives 48, which is over 23, so axis labels show the date and the time. An
      // 8-hour window shows the time only.
      long hoursPeriod = TimeUnit.MILLISECONDS.toHours(endHour - startHour);
      if (hoursPeriod > 23) {
        // compare positions of date and month, to take device date format into account
        String format = GpsUtils.getDateFormatOrder(this);
        // The codes 100 and 77 are the characters 'd' and 'M'. A day-first order such as "dMy"
        // gives 'd MMM'.
        if (format.indexOf(100) < format.indexOf(77)) {
          file.write("hAxis: {format: 'd MMM".getBytes());
        } else {
          file.write("hAxis: {format: 'MMM d".getBytes());
        }
        if (DateFormat.is24HourFormat(this)) {
          // The doubled backslash writes a literal \n into the JavaScript string, splitting each
          // axis label over two lines.
          file.write("\\nHH:mm'},\n".getBytes());
        } else {
          file.write("\\nh a'},\n".getBytes());
        }
      } else {
        if (DateFormat.is24HourFormat(this)) {
          file.write("hAxis: {format: 'HH:mm'},\n".getBytes());
        } else {
          file.write("hAxis: {format: 'h:mm\\na'},\n".getBytes());
        }
      }
      
      if (isDarkMode) {
        file.write("timeline: {rowLabelStyle: {color: '#ffffff'}, showRowLabels: false },\n".getBytes());
        file.write("backgroundColor: '#424242'\n".getBytes());
      } else {
        file.write("timeline: {rowLabelStyle: {color: '#000000'}, showRowLabels: false },\n".getBytes());
        file.write("backgroundColor: '#ffffff'\n".getBytes());
      }
      file.write("};\n".getBytes());
      
      // Recolor the centered timeline labels to match the theme
      file.write("google.visualization.events.addListener(chart_timeline, 'ready', function () {\n".getBytes());
      file.write("var labels = container_timeline.getElementsByTagName('text');\n".getBytes());
      file.write("Array.prototype.forEach.call(labels, function (label) {\n".getBytes());
      file.write("if (label.getAttribute('text-anchor') === 'middle') {\n".getBytes());
      if (isDarkMode) {
        file.write("label.setAttribute('fill', '#ffffff');\n".getBytes());
      } else {
        file.write("label.setAttribute('fill', '#000000');\n".getBytes());
      }
      file.write("}\n".getBytes());
      file.write("});\n".getBytes());
      file.write("});\n".getBytes());

      file.write("chart_timeline.draw(data_timeline, options_timeline);\n".getBytes());
      
      // Add the first Bar chart script
      file.write("var container_bar = document.getElementById('eld_bar');\n".getBytes());
      file.write("var chart_bar = new google.visualization.BarChart(container_bar);\n".getBytes());
      file.write("var data_bar = google.visualization.arrayToDataTable([\n".getBytes());
      file.write("['Service', 'Minutes', { role: 'style' }, { role: 'annotation' }],\n".getBytes());

      for (int i : statusIndices) {
        // Durations are truncated to whole minutes; for example, 5,400,000 ms gives 90. Zero
        // minutes gives a blank annotation instead of a formatted duration.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duringHours[i]);
        String annotation = minutes > 0 ? GpsUtils.formatDurationMinutes(this, minutes, false).toString() : "";

        // Non-breaking spaces from the formatted text are swapped for plain spaces before the
        // annotation is written into the page.
        file.write(String.format(Locale.US, "['%s', %d, '%s', '%s'],\n", 
          statusLabels[i], minutes, this.statusColors[i], annotation.replaceAll("\u00a0", " ")).getBytes());
      }

      file.write("]);\n".getBytes());
      file.write("var options_bar = {\n".getBytes());
      file.write("tooltip: {trigger: 'none'},\n".getBytes());
      file.write("chartArea: {width: '65%', height: '85%'},\n".getBytes());
      file.write("legend: {position: 'none'},\n".getBytes());
      if (isDarkMode) {
        file.write("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
        file.write("vAxis: {textStyle: {color: '#ffffff'}},\n".getBytes());
        file.write("backgroundColor: '#424242'\n".getBytes());
      } else {
        file.write("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
        file.write("vAxis: {textStyle: {color: '#000000'}},\n".getBytes());
        file.write("backgroundColor: '#ffffff'\n".getBytes());
      }
      file.write("};\n".getBytes());
      file.write("chart_bar.draw(data_bar, options_bar);\n".getBytes());

      // Add the second Bar chart script for distance
      file.write("var container_bar2 = document.getElementById('eld_bar2');\n".getBytes());
      file.write("var chart_bar = new google.visualization.BarChart(container_bar2);\n".getBytes());
      file.write("var data_bar2 = google.visualization.arrayToDataTable([\n".getBytes());
      file.write("['Region', 'Dist', { role: 'style' }, { role: 'annotation' }],\n".getBytes());
      boolean useMetric = SettingsPrefs.isUseMetric(this);
      String within = getString(R.string.within_radius);
      // The first row of the second chart is the total status-2 distance. If the formatted
      // distance starts with "<", meaning below the smallest value it shows, the within-radius
      // text is used instead.
      String miles = GpsUtils.formatDistance(this, 
        withinMiles[2], useMetric, true, false).toString();
      if (miles.startsWith("<"))
        miles = within;

      // Locale.US keeps a decimal point in the numeric cell so the JavaScript array parses; %01.1f
      // writes 15 as 15.0.
      file.write(String.format(Locale.US, "['%s', %01.1f, '%s', '%s'],\n", 
        getString(R.string.log_driving_within, statusLabels[2]), 
        withinMiles[2], 
        this.statusColors[2], 
        miles.replaceAll("\u00a0", " ")).getBytes());

      ArrayList<NamedValue> citiesList = new ArrayList<>(cities.values());
      // Region rows follow the VoiceComparator order rather than insertion order, because the
      // HashMap has no stable order.
      Collections.sort(citiesList, new VoiceComparator(1));

      for (NamedValue city : citiesList) {
        String distanceStr = GpsUtils.formatDistance(this, city.value, useMetric, true, false).toString();
        // A region too small to format is shown with the within-radius text when it has a name and
        // is skipped when it has none.
        if (distanceStr.startsWith("<")) {
          if (TextUtils.isEmpty(city.label))
            continue;

          distanceStr = within;
        } else {
          // The share is taken against the status-2 total, in the device locale because it is
          // display text only. For example, 15 of 60 gives " (25.0%)".
          distanceStr += String.format(Locale.getDefault(), " (%01.1f%%)", 
            (city.value / withinMiles[2]) * 100.0);
        }

        // Only region names are passed through escapeJs, since they are placed inside single
        // quotes. An empty name is shown as Unknown.
        file.write(String.format(Locale.US, "['%s', %01.1f, '#e8c264', '%s'],\n", 
          TextUtils.isEmpty(city.label) ? "Unknown" : escapeJs(city.label), city.value, 
          distanceStr.replaceAll("\u00a0", " ")).getBytes());
      }
      
      file.write("]);\n".getBytes());
      file.write("var options_bar2 = {\n".getBytes());
      file.write("tooltip: {trigger: 'none'},\n".getBytes());
      file.write("chartArea: {width: '65%', height: '85%'},\n".getBytes());
      file.write("legend: {position: 'none'},\n".getBytes());
      if (isDarkMode) {
        file.write("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
        file.write("vAxis: {textStyle: {color: '#ffffff'}},\n".getBytes());
        file.write("backgroundColor: '#424242'\n".getBytes());
      } else {
        file.write("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n".getBytes());
        file.write("vAxis: {textStyle: {color: '#000000'}},\n".getBytes());
        file.write("backgroundColor: '#ffffff'\n".getBytes());
      }
      file.write("};\n".getBytes());
      file.write("chart_bar.draw(data_bar2, options_bar2);\n".getBytes());
      
      file.write("}\n".getBytes());
      file.write("</script>\n".getBytes());
      file.write("</head>\n".getBytes());

      if (isDarkMode) {
        file.write("<body style=\"background-color: #757575;\">\n".getBytes());
      } else {
        file.write("<body style=\"background-color: #FFFFFF;\">\n".getBytes());
      }
      // These div ids must match the getElementById calls in the script above, or the charts have
      // nowhere to draw.
      file.write("<div id=\"eld_timeline\" style=\"height: 220px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
      file.write("</div>\n".getBytes());
      file.write("<br/>\n".getBytes());
      file.write("<div id=\"eld_bar\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
      file.write("</div>\n".getBytes());
      file.write("<br/>\n".getBytes());
      file.write("<div id=\"eld_bar2\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n".getBytes());
      file.write("</div>\n".getBytes());
      file.write("</body>\n".getBytes());
      file.write("</html>\n".getBytes());
      file.flush();
    } catch (Throwable th) {
      // write errors are dropped; other failures are rethrown after closing
      try {
        file.close();
        throw th;
      } catch (IOException ignored) {
      }
      return;
    }
    
    // The WebView is only reloaded after a successful close. On any earlier failure, whatever page
    // it already shows stays in place.
    try {
      file.close();

      // The path is rebuilt from getFilesDir with the same name used when opening the file, so the
      // page loaded is the one just written.
      String path = "file://" + new File(this.getFilesDir(), "eld_timeline.html").getAbsolutePath();
      webView.loadUrl(path);
    } catch (IOException ignored) {
    }
  }
  
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.eld_menu, menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.menu_eld_refresh) {
      long currentTime = System.currentTimeMillis();
      int status = SettingsPrefs.getEldStatus(this);
      // The current status from settings is stamped at the current time and enqueued before the
      // query. A query window ending now can then include it.
      TripStatsJobIntentService.enqueueInsertEld(this, null, null, currentTime, status);

      // Position 0 uses the stored custom start and end. Any other position looks back from now;
      // for example, an offset of 24 gives a window of 86,400,000 ms.
      int rangeIndex = GpsUtils.getAppPreferences(this).getInt("PREFS_ELD_HOUR_POSITION", 0);
      if (rangeIndex == 0) {
        TripStatsJobIntentService.enqueueQueryEld(this, eldHourStart, eldHourEnd);
      } else {
        long now = System.currentTimeMillis();
        TripStatsJobIntentService.enqueueQueryEld(this, 
          now - (hourOffsets[rangeIndex] * 3600000L), now);
      }
    } else if (itemId == R.id.menu_eld_readme) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle(R.string.readme13_title);
      alertBuilder.setMessage(R.string.readme13_content);
      alertBuilder.setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 1));
      alertBuilder.setNegativeButton(android.R.string.cancel, null);
      // The positive button is handled by DialogActionListener2 with code 1, and the negative
      // button just dismisses the dialog.
      GpsUtils.showDialog(alertBuilder.create());
    } else {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }
}
