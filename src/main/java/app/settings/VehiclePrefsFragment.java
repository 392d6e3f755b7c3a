/*
 * Shows and edits a truck profile kept in the app's shared preferences under one of two key sets.
 * The _US set is edited in inches and the _METRIC set in centimetres, and the PREFS_METRIC_VEHICLE
 * flag picks between them. Static readers build a Vehicle from those keys with a fallback default
 * for each field, and writeVehiclePrefs stores one back. The fragment loads the layout for the
 * active set and keeps summaries, row visibility and titles in step with stored values through its
 * shared-preference listener. A value that cannot be parsed is reset to its default. It also
 * compares stored values against a loaded saved configuration to tint the save icon, and sends
 * updates to VehiclesJobIntentService.
 */
package app.settings;

import static app.map.util.GpsUtils.getAppPreferences;
import static app.map.util.GpsUtils.getTintedDrawable;
import static app.map.util.GpsUtils.highlightText;
import static app.map.util.GpsUtils.isActivityGone;
import static app.map.util.GpsUtils.showDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.broadcast.ServiceResultReceiver;
import app.diskcache.PreferenceChangeHandler;
import app.preference.dialog.DoubleEditTextPreferenceDialog;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.EditTextWithLabelPreferenceDialog;
import app.preference.dialog.NumberPickerPreferenceDialog;
import app.common.UiHelpers;
import app.dialog.ResultItemAdapter;
import app.ui2.DialogShowListener5;
import app.ui2.ActivityMenuProvider;
import app.ui2.VehiclePickListener;
import app.ui.ContextHolder;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.common.widget.EditTextWithLabelPreference;
import com.albetia.common.widget.NumberPickerPreference;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.VehiclesJobIntentService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * This fragment show the preferences related to the vehicle
 */
public class VehiclePrefsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Id of the saved configuration being edited, or null when none is loaded. onViewCreated reads
   * it from preferences, where -1 means none, and a full reset clears it. saveVehicle uses it to
   * choose between updating a configuration and asking for a new name.
   */
  public Long vehicleId;
  /**
   * Name of the loaded saved configuration. When it is non-empty it replaces screenTitle as the
   * activity title.
   */
  public String vehicleLabel;

  /**
   * Unit system captured when the preferences are created. Every key name used below is picked
   * from it. onResume compares it with the stored flag to notice a switch made while the fragment
   * was away.
   */
  public boolean metric;

  /**
   * Baselines: the last US and metric profiles read from, saved to or reset into preferences.
   * hasUnsavedChanges compares a fresh read against the baseline for the active units, and
   * refreshAllPreferences pushes that baseline back into the widgets.
   */
  public Vehicle usVehicle;
  public Vehicle metricVehicle;

  /**
   * Default profile for the active units, set in onCreatePreferences. It supplies fallback values
   * for summaries and the values that restoreVehicle writes back.
   */
  public Vehicle currentVehicle;

  /**
   * Saved configurations shown by showSavedConfigurations. When it is null or empty,
   * openSavedConfigurations shows a toast instead of the list.
   */
  public ArrayList savedVehicles;
  /**
   * Save menu item whose icon updateSaveIcon tints. While it is null, tinting is skipped.
   */
  public MenuItem saveItem;
  /**
   * Default activity title, loaded in onViewCreated and restored after a full reset.
   */
  public String screenTitle;
  public MenuItem optionsItem;

  /**
   * Gate for openSavedConfigurations. While it is false, that method re-posts itself every 500 ms
   * instead of opening the list.
   */
  public boolean saveMode = false;

  /**
   * Returns a new default profile for the metric side, picked by the build's region code; with
   * "AU" this is Vehicle.forDefaultType(21). US reads and the US default in onCreatePreferences
   * use type 17 instead.
   */
  public static Vehicle defaultVehicle() {
    // region code of this build
    switch ("AU") {
      case "AU":
        return Vehicle.forDefaultType(21);
      case "CA":
      case "US":
        return Vehicle.forDefaultType(18);
      case "GB":
        return Vehicle.forDefaultType(19);
      default:
        return Vehicle.forDefaultType(20);
    }
  }

  /**
   * A missing flag counts as metric. A value stored under the flag with a non-boolean type makes
   * getBoolean throw ClassCastException, and that case also counts as metric.
   */
  public static boolean isMetricEnabled(Context context) {
    try {
      return getAppPreferences(context).getBoolean(
              "PREFS_METRIC_VEHICLE", true);
    } catch (ClassCastException ignore) {
      return true;
    }
  }

  public static Vehicle readVehicle(Context context) {
    // The result's units follow the stored flag, not any fragment's metric field, so it can differ
    // from an open screen until that screen is rebuilt.
    return isMetricEnabled(context) ? readMetricVehicle(context) : readUsVehicle(context);
  }

  public static MetricVehicle readMetricVehicle(Context context) {
    SharedPreferences preferences = getAppPreferences(context);
    // Every field starts from the region default and is replaced only when its stored value reads
    // cleanly. A missing key therefore yields the default, and so does a malformed one.
    Vehicle systemVehicle = defaultVehicle();
    int height = systemVehicle.height;
    int length = systemVehicle.length;
    int width = systemVehicle.width;
    int grossWeight = systemVehicle.grossWeight;
    int trailerCount = systemVehicle.trailerCount;
    int axleCount = systemVehicle.axleCount;
    boolean have5thWheel = systemVehicle.have5thWheel;
    int grossWeight2 = systemVehicle.grossWeight2;
    int grossWeight3 = systemVehicle.grossWeight3;
    int hazMatFlag = systemVehicle.hazMatFlag;
    final MetricVehicle.Builder builder = new MetricVehicle.Builder();
    try {
      // Most fields are stored as decimal strings. A NumberFormatException from a bad string, or a
      // ClassCastException from a non-string value, keeps the default, and the stored value is not
      // rewritten.
      height = Integer.parseInt(preferences
              .getString("PREFS_HEIGHT_METRIC",
                      Integer.toString(height)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.height = height;

    try {
      length = Integer
              .parseInt(preferences.getString("PREFS_LENGTH_METRIC",
                      Integer.toString(length)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.length = length;

    try {

      width = Integer.parseInt(preferences.getString("PREFS_WIDTH_METRIC",
              Integer.toString(width)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }

    builder.width = width;

    try {
      grossWeight = Integer.parseInt(preferences
              .getString("PREFS_WEIGHT_METRIC", Integer.toString(grossWeight)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.grossWeight = grossWeight;

    try {
      trailerCount = Integer
              .parseInt(preferences.getString("PREFS_TRAILERS_METRIC",
                      Integer.toString(trailerCount)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.trailerCount = trailerCount;

    // The second trailer's weight is read only for two or more trailers, and the third's only for
    // three or more. Otherwise the builder field is not set, so a stored weight for a hidden
    // trailer never enters the profile. With a count of 2, for example, PREFS_WEIGHT2_METRIC is
    // read and PREFS_WEIGHT3_METRIC is not.
    if (trailerCount > 1) {
      try {
        grossWeight2 = Integer.parseInt(
              preferences.getString("PREFS_WEIGHT2_METRIC",
              Integer.toString(grossWeight2)));
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      builder.grossWeight2 = grossWeight2;
    }

    if (trailerCount > 2) {
      try {
        grossWeight3 = Integer.parseInt(
            preferences.getString("PREFS_WEIGHT3_METRIC",
                Integer.toString(grossWeight3)));
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      builder.grossWeight3 = grossWeight3;
    }

    // The hazmat flag is a bit set stored as a string. It is read before the legacy migration
    // below so that old and new bits can be merged.
    try {
      hazMatFlag = Integer
              .parseInt(preferences.getString("PREFS_HAZMAT_FLAG_METRIC",
                      Integer.toString(hazMatFlag)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.hazMatFlag = hazMatFlag;

    // Migrates the legacy single hazmat class. Its value is converted with
    // Vehicle.hazMatClassToFlag and OR-ed into the flag. The merged flag is used and written back
    // only if this adds a bit. For example, flag 2 with a converted value of 1 gives 3, which
    // differs, so "3" is stored; if the converted bit is already set, nothing is written.
    if (preferences.contains("PREFS_HAZMAT_METRIC")) {
      try {
        int hazMat = Integer.parseInt(preferences
            .getString("PREFS_HAZMAT_METRIC", Integer.toString(0)));
        //if migrate from old-style, we'll have a non-zero value
        if (hazMat != 0) {
          int newFlag = Vehicle.hazMatClassToFlag(hazMat) | hazMatFlag;
          //old flag is not present, merge it with the new
          if (hazMatFlag != newFlag) {
            builder.hazMatFlag = newFlag;
            //save new flag and erase the old setting
            preferences.edit()
                .putString("PREFS_HAZMAT_FLAG_METRIC", Integer.toString(newFlag))
                .apply();
          }
        }
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      // The legacy key is removed even when parsing failed, so a later read does not repeat the
      // migration. A read therefore has side effects on preferences.
      preferences.edit().remove("PREFS_HAZMAT_METRIC").apply();
    }

    try {
      // Axles are stored as an int, unlike the string fields, so only a ClassCastException from
      // another stored type is caught here.
      axleCount = preferences.getInt("PREFS_AXLES_METRIC", axleCount);
    } catch (ClassCastException ignore) {
    }
    builder.axleCount = axleCount;

    try {
      // The fifth-wheel setting is a boolean preference, with the same fallback to the default on
      // a type mismatch.
      have5thWheel =
          preferences.getBoolean("PREFS_5THWHEEL_METRIC", have5thWheel);
    } catch (ClassCastException ignore) {
    }
    builder.have5thWheel = have5thWheel;
    return builder.build();
  }

  public static SAEVehicle readUsVehicle(Context context) {
    // Follows the same steps as readMetricVehicle, including the per-trailer weights and the
    // hazmat migration, but on the _US keys. Defaults come from Vehicle.forDefaultType(17) instead
    // of the region default.
    SharedPreferences preferences = getAppPreferences(context);
    Vehicle systemVehicle = Vehicle.forDefaultType(17);
    int height = systemVehicle.height;
    int length = systemVehicle.length;
    int width = systemVehicle.width;
    int grossWeight = systemVehicle.grossWeight;
    int trailerCount = systemVehicle.trailerCount;
    int axleCount = systemVehicle.axleCount;
    boolean have5thWheel = systemVehicle.have5thWheel;
    int grossWeight2 = systemVehicle.grossWeight2;
    int grossWeight3 = systemVehicle.grossWeight3;
    int hazMatFlag = systemVehicle.hazMatFlag;
    SAEVehicle.Builder builder = new SAEVehicle.Builder();
    try {
      height = Integer.parseInt(
          preferences.getString("PREFS_HEIGHT_US", Integer.toString(height)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.height = height;

    try {
      length = Integer.parseInt(
          preferences.getString("PREFS_LENGTH_US", Integer.toString(length)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.length = length;

    try {
      width = Integer.parseInt(
          preferences.getString("PREFS_WIDTH_US", Integer.toString(width)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }

    builder.width = width;

    try {
      grossWeight = Integer.parseInt(
          preferences.getString("PREFS_WEIGHT_US", Integer.toString(grossWeight)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.grossWeight = grossWeight;

    try {
      trailerCount = Integer.parseInt(
          preferences.getString("PREFS_TRAILERS_US", Integer.toString(trailerCount)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.trailerCount = trailerCount;

    // As on the metric side, the extra trailer weights are read only when the trailer count needs
    // them.
    if (trailerCount > 1) {
      try {
        grossWeight2 = Integer.parseInt(
            preferences.getString("PREFS_WEIGHT2_US",
                Integer.toString(grossWeight2)));
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      builder.grossWeight2 = grossWeight2;
    }

    if (trailerCount > 2) {
      try {
        grossWeight3 = Integer.parseInt(
            preferences.getString("PREFS_WEIGHT3_US",
                Integer.toString(grossWeight3)));
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      builder.grossWeight3 = grossWeight3;
    }

    try {
      hazMatFlag = Integer.parseInt(
          preferences.getString("PREFS_HAZMAT_FLAG_US",
              Integer.toString(hazMatFlag)));
    } catch (NumberFormatException | ClassCastException e) {
      //transient error, don't store the value read into the preferences
    }
    builder.hazMatFlag = hazMatFlag;

    // One-time migration of the legacy US hazmat class into PREFS_HAZMAT_FLAG_US. The bits are
    // merged the same way, and the old key is always removed.
    if (preferences.contains("PREFS_HAZMAT_US")) {
      try {
        int hazMat = Integer
            .parseInt(preferences.getString("PREFS_HAZMAT_US",
                Integer.toString(0)));
        //if migrate from old-style, we'll have a non-zero value
        if (hazMat != 0) {
          int newFlag = Vehicle.hazMatClassToFlag(hazMat) | hazMatFlag;
          //old flag is not present, merge it with the new
          if (hazMatFlag != newFlag) {
            builder.hazMatFlag = newFlag;
            //save new flag and erase the old setting
            preferences.edit()
                .putString("PREFS_HAZMAT_FLAG_US",
                    Integer.toString(newFlag)).apply();
          }
        }
      } catch (NumberFormatException | ClassCastException e) {
        //transient error, don't store the value read into the preferences
      }
      preferences.edit().remove("PREFS_HAZMAT_US").apply();
    }

    try {
      axleCount = preferences.getInt("PREFS_AXLES_US", axleCount);
    } catch (ClassCastException ignore) {
    }
    builder.axleCount = axleCount;

    try {
      have5thWheel = preferences.getBoolean("PREFS_5THWHEEL_US", have5thWheel);
    } catch (ClassCastException ignore) {
    }
    builder.have5thWheel = have5thWheel;
    return builder.build();
  }

  /**
   * Reset current app vehicle definition to a default value
   */
  public final void restoreVehicle(SharedPreferences preferences, String key) {
    // With a key, only that field is reset to currentVehicle's value. This is the path
    // onSharedPreferenceChanged takes when parsing a stored value throws, so the failing key is
    // the only one rewritten.
    if (key != null) {
      switch (key) {
        case "PREFS_WEIGHT_US":
        case "PREFS_WEIGHT_METRIC":
          // Every key named in this switch must exist in the loaded layout, because findPreference
          // is cast and used without a null check.
          EditTextWithLabelPreference pref =
                  (EditTextWithLabelPreference) findPreference(key);
          pref.setText(
                  Integer.toString(currentVehicle.grossWeight));
          break;
        case "PREFS_WEIGHT2_US":
        case "PREFS_WEIGHT3_US":
          EditTextWithLabelPreference pref2 =
                  (EditTextWithLabelPreference) findPreference(key);
          // The extra trailer weights reset to fixed defaults: 34000 on the US side and 15400 on
          // the metric side. These are the same numbers that updateUsPreference and
          // updateMetricSummary put in place of a stored zero.
          pref2.setText(
                  Integer.toString(34000));
          break;
        case "PREFS_WEIGHT2_METRIC":
        case "PREFS_WEIGHT3_METRIC":
          EditTextWithLabelPreference pref3 =
                  (EditTextWithLabelPreference) findPreference(key);
          pref3.setText(
                  Integer.toString(15400));
          break;
        // The metric sizes are set from centimetres and the US sizes from inches, matching the
        // units that the readers return for each side.
        case "PREFS_HEIGHT_METRIC":
          ((MetersCentimetersDoubleEditPreference) findPreference(key))
              .setValueFromCentimeters(currentVehicle.height);
          break;
        case "PREFS_HEIGHT_US":
          FeetInchesDoubleEditPreference pref4 = (FeetInchesDoubleEditPreference) findPreference(key);
          pref4.setValueFromInches(currentVehicle.height);
          break;
        case "PREFS_LENGTH_METRIC":
          ((MetersCentimetersDoubleEditPreference) findPreference(key))
              .setValueFromCentimeters(currentVehicle.length);
          break;
        case "PREFS_LENGTH_US":
          FeetInchesDoubleEditPreference pref5 = (FeetInchesDoubleEditPreference) findPreference(key);
          pref5.setValueFromInches(currentVehicle.length);
          break;
        case "PREFS_WIDTH_METRIC":
          ((MetersCentimetersDoubleEditPreference) findPreference(key))
              .setValueFromCentimeters(currentVehicle.width);
          break;
        case "PREFS_WIDTH_US":
          FeetInchesDoubleEditPreference pref6 = (FeetInchesDoubleEditPreference) findPreference(key);
          pref6.setValueFromInches(currentVehicle.width);
          break;
        case "PREFS_AXLES_US":
        case "PREFS_AXLES_METRIC":
          ((NumberPickerPreference) findPreference(key))
              .setValue(currentVehicle.axleCount);
          break;
        case "PREFS_5THWHEEL_US":
        case "PREFS_5THWHEEL_METRIC":
          ((SwitchPreference) findPreference(key))
              .setChecked(currentVehicle.have5thWheel);
          break;
        case "PREFS_HAZMAT_FLAG_US":
        case "PREFS_HAZMAT_FLAG_METRIC":
          // The hazmat flag has no value widget in this screen, so its string is written straight
          // into preferences.
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString(key, Integer.toString(currentVehicle.hazMatFlag)).apply();
          break;
        case "PREFS_TRAILERS_US":
          ListPreference listPreference =
                  (ListPreference) findPreference(key);
          // After the trailer count is reset, both extra weight rows are hidden.
          listPreference.setValue(
                  Integer.toString(currentVehicle.trailerCount));
          findPreference("PREFS_WEIGHT2_US")
                  .setVisible(false);
          findPreference("PREFS_WEIGHT3_US")
                  .setVisible(false);
          break;
        case "PREFS_TRAILERS_METRIC":
          ListPreference listPreference2 =
                  (ListPreference) findPreference(key);
          listPreference2.setValue(
                  Integer.toString(currentVehicle.trailerCount));
          findPreference("PREFS_WEIGHT2_METRIC")
                  .setVisible(false);
          findPreference("PREFS_WEIGHT3_METRIC")
                  .setVisible(false);
          break;
      }
    } else {
      // A null key resets every field of the active units and writes the hazmat flag directly. The
      // extra weight rows are hidden but their stored values are left as they are. The loaded
      // saved configuration is forgotten by removing its id and label keys, and the baseline
      // becomes currentVehicle.
      if (metric) {
        MetersCentimetersDoubleEditPreference pref4 =
                (MetersCentimetersDoubleEditPreference) findPreference(
                        "PREFS_HEIGHT_METRIC");
        pref4.setValueFromCentimeters(currentVehicle.height);

        MetersCentimetersDoubleEditPreference pref5 =
                (MetersCentimetersDoubleEditPreference) findPreference(
                        "PREFS_LENGTH_METRIC");
        pref5.setValueFromCentimeters(currentVehicle.length);

        MetersCentimetersDoubleEditPreference pref6 =
                (MetersCentimetersDoubleEditPreference) findPreference(
                        "PREFS_WIDTH_METRIC");
        pref6.setValueFromCentimeters(currentVehicle.width);

        EditTextWithLabelPreference pref7 =
                (EditTextWithLabelPreference) findPreference(
                        "PREFS_WEIGHT_METRIC");

        pref7.setText(
                Integer.toString(currentVehicle.grossWeight));

        findPreference("PREFS_WEIGHT2_METRIC")
                .setVisible(false);
        findPreference("PREFS_WEIGHT3_METRIC")
                .setVisible(false);

        // The hazmat flag is written through the editor because there is no widget to set.
        preferences.edit()
                .putString("PREFS_HAZMAT_FLAG_METRIC",
                        Integer.toString(currentVehicle.hazMatFlag))
                .apply();

        NumberPickerPreference axlesPref = (NumberPickerPreference) findPreference(
                "PREFS_AXLES_METRIC");

        axlesPref.setValue(currentVehicle.axleCount);

        ListPreference vehicleListPreference = (ListPreference) findPreference(
                "PREFS_TRAILERS_METRIC");
        vehicleListPreference.setValue(
                Integer.toString(currentVehicle.trailerCount));

        SwitchPreference preference2 = (SwitchPreference) findPreference(
                "PREFS_5THWHEEL_METRIC");

        preference2.setChecked(currentVehicle.have5thWheel);

        // Removing the id and label keys detaches the screen from any saved configuration, so the
        // next open starts without one.
        preferences.edit()
                .remove("PREFS_VEHICLE_ID_METRIC")
                .remove("PREFS_VEHICLE_LABEL_METRIC")
                .apply();

        metricVehicle = currentVehicle;
      } else {
        // The US branch mirrors the metric one, with inches instead of centimetres and _US keys.
        FeetInchesDoubleEditPreference pref3 = (FeetInchesDoubleEditPreference) findPreference(
            "PREFS_HEIGHT_US");
        pref3.setValueFromInches(currentVehicle.height);

        FeetInchesDoubleEditPreference pref4 =
                (FeetInchesDoubleEditPreference) findPreference(
                        "PREFS_LENGTH_US");
        pref4.setValueFromInches(currentVehicle.length);

        FeetInchesDoubleEditPreference pref5 = (FeetInchesDoubleEditPreference) findPreference(
            "PREFS_WIDTH_US");
                pref5.setValueFromInches(currentVehicle.width);

        EditTextWithLabelPreference pref6 =
                (EditTextWithLabelPreference) findPreference(
                        "PREFS_WEIGHT_US");
        pref6.setText(
                Integer.toString(currentVehicle.grossWeight));

        findPreference("PREFS_WEIGHT2_US")
                .setVisible(false);
        findPreference("PREFS_WEIGHT3_US")
                .setVisible(false);

        preferences.edit()
                .putString("PREFS_HAZMAT_FLAG_US",
                        Integer.toString(currentVehicle.hazMatFlag))
                .apply();

        NumberPickerPreference axlesPref = (NumberPickerPreference) findPreference(
                "PREFS_AXLES_US");

        axlesPref.setValue(currentVehicle.axleCount);

        ListPreference vehicleListPreference = (ListPreference) findPreference(
                "PREFS_TRAILERS_US");
        vehicleListPreference.setValue(
                Integer.toString(currentVehicle.trailerCount));

        SwitchPreference preference2 = (SwitchPreference) findPreference(
                "PREFS_5THWHEEL_US");

        preference2.setChecked(currentVehicle.have5thWheel);

        preferences.edit()
                .remove("PREFS_VEHICLE_ID_US")
                .remove("PREFS_VEHICLE_LABEL_US")
                .apply();

        usVehicle = currentVehicle;
      }
      // The fields are cleared after the keys are removed. After this, hasUnsavedChanges reports
      // false and saveVehicle asks for a new name.
      vehicleId = null;
      vehicleLabel = null;

      // The title and save icon are refreshed only while the activity is still present.
      final Activity activity = getActivity();
      if (!isActivityGone(activity)) {
        activity.setTitle(screenTitle);
        updateSaveIcon(activity);
      }
    }
  }

  /**
   * Receiver for results from the vehicles service. onStart registers it for the service's
   * broadcast action and onStop unregisters it.
   */
  public final ServiceResultReceiver vehicleUpdateReceiver =
          new ServiceResultReceiver(this, 23);

  /**
   * Write the given vehicle setting into the preferences
   */
  public static void writeVehiclePrefs(Context context, Vehicle vehicle) {
    // Any unit system other than 1 goes to the US keys. The flag is applied in its own edit before
    // the values. Axles are written as an int and the fifth wheel as a boolean; the other eight
    // fields are written as strings, matching the types the readers expect. Both extra trailer
    // weights are stored whatever the trailer count.
    int unitSystem = vehicle.getUnitSystem();
    // unit system 1 is metric
    if (unitSystem != 1) {
      getAppPreferences(context).edit()
              .putBoolean("PREFS_METRIC_VEHICLE", false).apply();
      getAppPreferences(context).edit()
              .putString("PREFS_HEIGHT_US",
                      Integer.toString(vehicle.height))
              .putString("PREFS_LENGTH_US",
                      Integer.toString(vehicle.length))
              .putString("PREFS_WIDTH_US",
                      Integer.toString(vehicle.width))
              .putString("PREFS_WEIGHT_US",
                      Integer.toString(vehicle.grossWeight))
              .putString("PREFS_WEIGHT2_US",
                      Integer.toString(vehicle.grossWeight2))
              .putString("PREFS_WEIGHT3_US",
                      Integer.toString(vehicle.grossWeight3))
              .putString("PREFS_HAZMAT_FLAG_US",
                      Integer.toString(vehicle.hazMatFlag))
              .putString("PREFS_TRAILERS_US",
                      Integer.toString(vehicle.trailerCount))
              .putBoolean("PREFS_5THWHEEL_US",
                      vehicle.have5thWheel)
              .putInt("PREFS_AXLES_US",
                      vehicle.axleCount)
              .apply();
    } else {
      // The metric branch writes the same ten fields to the _METRIC keys, with the same types.
      getAppPreferences(context).edit()
              .putBoolean("PREFS_METRIC_VEHICLE", true).apply();
      getAppPreferences(context).edit()
              .putString("PREFS_HEIGHT_METRIC",
                      Integer.toString(vehicle.height))
              .putString("PREFS_LENGTH_METRIC",
                      Integer.toString(vehicle.length))
              .putString("PREFS_WIDTH_METRIC",
                      Integer.toString(vehicle.width))
              .putString("PREFS_WEIGHT_METRIC",
                      Integer.toString(vehicle.grossWeight))
              .putString("PREFS_WEIGHT2_METRIC",
                      Integer.toString(vehicle.grossWeight2))
              .putString("PREFS_WEIGHT3_METRIC",
                      Integer.toString(vehicle.grossWeight3))
              .putString("PREFS_HAZMAT_FLAG_METRIC",
                      Integer.toString(vehicle.hazMatFlag))
              .putString("PREFS_TRAILERS_METRIC",
                      Integer.toString(vehicle.trailerCount))
              .putBoolean("PREFS_5THWHEEL_METRIC",
                      vehicle.have5thWheel)
              .putInt("PREFS_AXLES_METRIC",
                      vehicle.axleCount)
              .apply();
    }
  }

  public static void clearVehicleId(Context context) {
    // Removes only the US id key; the metric id key is left as it is.
    SharedPreferences appPreferences = getAppPreferences(context);
    appPreferences.edit()
        .remove("PREFS_VEHICLE_ID_US")
        .apply();
  }

  public static void clearVehicleLabel(Context context) {
    if (TextUtils.isEmpty(null)) {
      // Removes the stored US label key; the metric label key is left as it is.
      getAppPreferences(context).edit()
          .remove("PREFS_VEHICLE_LABEL_US")
          .apply();
      return;
    }
    SharedPreferences appPreferences = getAppPreferences(context);
    appPreferences.edit()
        .putString("PREFS_VEHICLE_LABEL_US", null)
        .apply();
  }


  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    final FragmentActivity activity = getActivity();
    // The activity is needed to read the unit flag. Without it no layout is loaded, and the rest
    // of the fragment finds no preferences.
    if (isActivityGone(activity)) {
      return;
    }
    // The default profile follows the stored flag: the region default for metric and type 17 for
    // US.
    currentVehicle = isMetricEnabled(activity)
            ? defaultVehicle()
            : Vehicle.forDefaultType(17);
    metric = isMetricEnabled(activity);
    // There is one layout per unit system. The rest of the class looks up _METRIC keys in the
    // first layout and _US keys in the second.
    if (metric) {
      addPreferencesFromResource(2132213791);
    } else {
      addPreferencesFromResource(2132213797);
    }
    // Both layouts must contain PREFS_METRIC_VEHICLE, because the result is used without a null
    // check. The switch gets its own change handler on top of the shared-preference listener.
    Preference preference = findPreference("PREFS_METRIC_VEHICLE");
    preference.setOnPreferenceChangeListener(
            new PreferenceChangeHandler(this, 17));
    final FragmentActivity activity2 = getActivity();
    // When the host is SettingsActivity, the PREFS_PRECONFIG_JSON_US row is removed from the
    // screen. In other hosts it stays.
    if (!isActivityGone(activity2)
            && activity2 instanceof SettingsActivity) {
      Preference result = findPreference("PREFS_PRECONFIG_JSON_US");
      if (result != null) {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
          screen.removePreference(result);
        }
      }
    }
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    final Context context = view.getContext();
    super.onViewCreated(view, savedInstanceState);
    getListView().addItemDecoration(new ContextHolder(view.getContext()));
    // The menu provider is bound to the view's lifecycle at RESUMED, so it is removed along with
    // the view and does not stack up across view recreation.
    requireActivity().addMenuProvider(new ActivityMenuProvider(VehiclePrefsFragment.this, 5), getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    // The id and label come from the key set of the active units. A stored -1, or a missing id,
    // means no saved configuration is loaded.
    long prefsVehicleId = getAppPreferences(context).getLong(
        this.metric ? "PREFS_VEHICLE_ID_METRIC" : "PREFS_VEHICLE_ID_US", -1L);
    vehicleId = prefsVehicleId == -1 ? null : Long.valueOf(prefsVehicleId);
    vehicleLabel = getAppPreferences(context).getString(
        this.metric ? "PREFS_VEHICLE_LABEL_METRIC" : "PREFS_VEHICLE_LABEL_US", null);
    // Both baselines are read from preferences here. A freshly opened screen therefore reports no
    // unsaved changes until a stored value changes.
    usVehicle = readUsVehicle(context);
    metricVehicle = readMetricVehicle(context);
    if (vehicleLabel != null) {
      getActivity().setTitle(vehicleLabel);
    }
    Activity activity = getActivity();
    if (!isActivityGone(activity)) {
      // The title shows the saved configuration's label when it is non-empty, and the default
      // screen title otherwise.
      screenTitle = getString(2132018360);
      activity.setTitle(TextUtils.isEmpty(vehicleLabel) ? screenTitle : vehicleLabel);
    }
  }

  @Override
  public final boolean onPreferenceTreeClick(Preference preference) {
    final FragmentActivity activity = getActivity();
    // Without an attached activity, or when the fragment is not added, the click goes straight to
    // the superclass.
    if (isActivityGone(activity) || !isAdded()) {
      return super.onPreferenceTreeClick(preference);
    }

    // Keys not listed here fall through to the superclass. A null key would throw in this String
    // switch, so every clickable row needs a key.
    switch (preference.getKey()) {
      case "PREFS_VEHICLE_RESET": {
        // The reset asks for confirmation first. The OK listener does the work, and Cancel only
        // closes the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(2132018702);
        builder.setMessage(2132018701);
        builder.setPositiveButton(android.R.string.ok, new VehicleDialogClickListener(this, 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        showDialog(builder.create());
        break;
      }
      // Both hazmat keys open HazmatPrefsFragment in the shared container, tagged with the clicked
      // key. The transaction goes on the back stack, so Back returns to this screen.
      case "PREFS_HAZMAT_FLAG_US":
      case "PREFS_HAZMAT_FLAG_METRIC":
        final FragmentManager manager = getParentFragmentManager();
        final androidx.fragment.app.FragmentTransaction transaction = UiHelpers.createTransaction(
            manager, manager);
        // Enter, exit, pop-enter and pop-exit animations, reused by every screen swap in this
        // class.
        transaction.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
        transaction.replace(
            2131428680, new HazmatPrefsFragment(),
            preference.getKey());
        transaction.addToBackStack(null);
        transaction.commit();
        break;
      case "PREFS_PRECONFIG_JSON_US":
        // The refresh for this row runs 500 ms later, through postDelayedRefresh.
        postDelayedRefresh();
        break;
      case "PREFS_PRECONFIGURED_VEHICLES_US":
        // Opens PreconfigFragment the same way as the hazmat screen, with the same animations, tag
        // and back-stack entry.
        final FragmentManager fragmentManager = getParentFragmentManager();
        final androidx.fragment.app.FragmentTransaction transaction2 = UiHelpers.createTransaction(
            fragmentManager, fragmentManager);
        transaction2.setCustomAnimations(2130772012, 2130772014, 2130772013, 2130772015);
        transaction2.replace(
            2131428680, new PreconfigFragment(),
            preference.getKey());
        transaction2.addToBackStack(null);
        transaction2.commit();
    }
    // Every path returns the superclass result, including the ones that opened a screen or dialog.
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public final void onDisplayPreferenceDialog(Preference preference) {
    // When the fragment is not added there is no fragment manager to show on, so the superclass
    // handles the request.
    if (isAdded()) {
      final FragmentManager fragmentManager = getParentFragmentManager();
      // Every custom dialog reuses the library's own dialog tag.
      String tag = "androidx.preference.PreferenceFragment.DIALOG";
      if (preference instanceof NumberPickerPreference) {
        String key = preference.getKey();
        // Number pickers and double edit fields get their dialog with the key in the arguments and
        // this fragment as the target, which the dialog uses to find its preference. The labelled
        // text field uses its own factory for the same purpose.
        NumberPickerPreferenceDialog dialogFragment = new NumberPickerPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fragmentManager, tag);
      } else if (preference instanceof EditTextWithLabelPreference) {
        EditTextWithLabelPreferenceDialog.newInstance(preference.getKey(), this)
            .show(fragmentManager, tag);
      } else if (preference instanceof DoubleEditTextWithLabelsPreference) {
        String key = preference.getKey();
        DoubleEditTextPreferenceDialog dialogFragment = new DoubleEditTextPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        dialogFragment.setArguments(b);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fragmentManager, tag);
      } else {
        // Any other preference type gets the library's default dialog.
        super.onDisplayPreferenceDialog(preference);
      }
    } else {
      super.onDisplayPreferenceDialog(preference);
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Unregistering here pairs with registering at the end of onResume, so no summary updates or
    // restores run while the fragment is paused.
    SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
    if (preferences != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // If the unit flag changed while the fragment was away, a task is posted to run 500 ms later
    // and the listener is not registered. Otherwise every key of the active units is passed
    // through the listener by hand to rebuild its summary.
    if (metric != isMetricEnabled(getContext())) {
      new Handler(Looper.getMainLooper())
              .postDelayed(new VehicleTaskRunnable(this, 1), 500L);
    } else {
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      if (preferenceScreen != null) {
        SharedPreferences preferences = preferenceScreen.getSharedPreferences();
        if (preferences != null) {
          // Each call takes the same parse-or-restore path as a real change, so a malformed stored
          // value is reset here as well. The trailer key runs after the extra weights and sets
          // their final visibility.
          if (metric) {
            onSharedPreferenceChanged(preferences, "PREFS_HEIGHT_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_LENGTH_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_WIDTH_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT2_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT3_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_HAZMAT_FLAG_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_TRAILERS_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_AXLES_METRIC");
            onSharedPreferenceChanged(preferences, "PREFS_5THWHEEL_METRIC");
          } else {
            onSharedPreferenceChanged(preferences, "PREFS_HEIGHT_US");
            onSharedPreferenceChanged(preferences, "PREFS_LENGTH_US");
            onSharedPreferenceChanged(preferences, "PREFS_WIDTH_US");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT_US");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT2_US");
            onSharedPreferenceChanged(preferences, "PREFS_WEIGHT3_US");
            onSharedPreferenceChanged(preferences, "PREFS_HAZMAT_FLAG_US");
            onSharedPreferenceChanged(preferences, "PREFS_TRAILERS_US");
            onSharedPreferenceChanged(preferences, "PREFS_AXLES_US");
            onSharedPreferenceChanged(preferences, "PREFS_5THWHEEL_US");
          }
          // The US fifth-wheel switch is set again from the baseline read in onViewCreated.
          if (!metric) {
            TwoStatePreference w2 = (SwitchPreference) findPreference(
                "PREFS_5THWHEEL_US");
            if (w2 != null) {
              w2.setChecked(usVehicle.have5thWheel);
            }
          }
          // The listener is registered only after the manual refresh. Writes made during that
          // refresh, such as replacing a zero trailer weight, therefore do not call back into it.
          preferences.registerOnSharedPreferenceChangeListener(this);
        }
      }
    }

  }

  public final void postDelayedRefresh() {
    // Used by the preconfig row. The posted task runs on the main thread 500 ms later, whatever
    // thread made the call.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new VehicleTaskRunnable(this, 2), 500L);
  }

  public final void openSavedConfigurations() {
    // Once saveMode is true, the list opens only if it has entries. Unsaved changes to a loaded
    // configuration first bring up a choice: save, continue without saving, or cancel.
    if (saveMode) {
      final FragmentActivity activity = getActivity();
      if (!isActivityGone(activity)) {
        ArrayList vehicles = this.savedVehicles;
        if (vehicles != null && !vehicles.isEmpty()) {
          if (hasUnsavedChanges(activity)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage("Save changes to the current Vehicle Configuration?");
            builder.setPositiveButton(android.R.string.ok, new VehicleDialogListener(this, activity, 1));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton("Continue without saving", new VehicleDialogListener(this, activity, 2));
            showDialog(builder.create());
            return;
          }
          showSavedConfigurations(activity);
          return;
        }
        // With no saved configurations, a long toast explains why nothing opened.
        Toast.makeText(activity, "There are no saved configurations to open.", Toast.LENGTH_LONG).show();
      }
      return;
    }
    // the saved configurations are not loaded yet, try again later
    new Handler(Looper.getMainLooper()).postDelayed(new VehicleTaskRunnable(this, 0), 500L);
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences preferences, final String key) {
    // A unit switch rebuilds the screen. The current back-stack entry is popped immediately and a
    // new instance of this fragment is pushed, which reads the new flag in onCreatePreferences.
    if ("PREFS_METRIC_VEHICLE".equals(key)) {
      if (isAdded()) {
        final FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStackImmediate();
        final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(2130772012, 2130772014,
            2130772013,
            2130772015);
        transaction.replace(2131428680, new VehiclePrefsFragment(),
            key);
        transaction.addToBackStack(null);
        transaction.commit();
      }
    } else {
      // The unit-specific summaries are updated first, then the shared ones, then the save icon. A
      // NumberFormatException or ClassCastException from any of them resets only that key, through
      // restoreVehicle.
      try {
        if (metric) {
          updateMetricSummary(preferences, key);
        } else {
          updateUsPreference(preferences, key);
        }
        updateSummary(preferences, key);
        Activity activity = getActivity();
        if (!isActivityGone(activity)) {
          updateSaveIcon(activity);
        }
      } catch (NumberFormatException | ClassCastException e) {
        restoreVehicle(preferences, key);
      }
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    final Context context = getContext();
    // Without a context there is nothing to register with, so nothing starts.
    if (context == null) {
      return;
    }
    // Listens for the vehicles service's local broadcasts while the fragment is started.
    IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service");
    LocalBroadcastManager.getInstance(context).registerReceiver(vehicleUpdateReceiver, filter);
    // Loader 10 is set up and forced to load on each start, and onStop destroys it, so it loads
    // afresh every time the fragment starts.
    LoaderManager manager = LoaderManager.getInstance(this);
    manager.initLoader(10, null, new VehiclesLoaderCallbacks(this,
        context)).forceLoad();
  }

  @Override
  public final void onStop() {
    super.onStop();
    final Context context = getContext();
    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(vehicleUpdateReceiver);
    }
    // The loader is destroyed even when the context is gone, because it belongs to this fragment's
    // LoaderManager.
    LoaderManager.getInstance(this).destroyLoader(10);
  }

  public final void saveVehicle(Context context) {
    // Without a loaded configuration id, the user is asked to name a new configuration. Otherwise
    // the current profile is read from preferences and sent, with the id, as an update job to
    // VehiclesJobIntentService.
    if (vehicleId == null) {
      showCreateNameDialog(context);
    } else {
      Vehicle newVehicle;
      if (metric) {
        newVehicle = readMetricVehicle(context);
      } else {
        newVehicle = readUsVehicle(context);
      }
      long id = vehicleId;
      // ask the vehicles service to update the stored configuration
      Context applicationContext = context.getApplicationContext();
      Intent intent = UiHelpers.createIntent(applicationContext, VehiclesJobIntentService.class,
          "com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.action.update_vehicle");
      intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_id",
          id);
      intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.param_vehicle",
          newVehicle);
      // JobIntentService requires one job id for all work enqueued to the same service class.
      JobIntentService.enqueueWork(applicationContext, VehiclesJobIntentService.class, 2147468647, intent);
      // The baseline is replaced right away rather than after the service reports back, so the
      // save icon loses its tint at once.
      if (metric) {
        metricVehicle = newVehicle;
      } else {
        usVehicle = newVehicle;
      }
      updateSaveIcon(context);
    }
  }

  public final void showCreateNameDialog(Context context) {
    // The positive button has no click listener here. DialogShowListener5 is attached to run when
    // the dialog is shown.
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
    builder.setTitle("Create a name for this configuration");
    builder.setPositiveButton(2132017371, null);
    builder.setNegativeButton(android.R.string.cancel, null);
    final AlertDialog dialog = builder.create();
    EditPairDialog helper = new EditPairDialog(dialog);
    helper.setShowListener(
        new DialogShowListener5(this,
            helper, 7));
    TextView firstField = helper.firstField;
    firstField.setHint("Configuration name");
    firstField.setInputType(InputType.TYPE_CLASS_TEXT);
    firstField.setText(null);
    // Only the first field of the pair dialog is used. It starts empty with a hint, and the second
    // field is hidden.
    helper.secondField.setVisibility(View.GONE);
    helper.show();
  }

  public final boolean hasUnsavedChanges(Context context) {
    boolean unsaved = false;
    // Only a loaded saved configuration can have unsaved changes, so with no id the result is
    // false. Otherwise the profile re-read from preferences is compared with the baseline by
    // equals, and that read may perform the hazmat migration writes.
    if (vehicleId != null) {
      Vehicle savedVehicle;
      Vehicle currentVehicle;
      if (metric) {
        savedVehicle = metricVehicle;
        currentVehicle = readMetricVehicle(context);
      } else {
        savedVehicle = usVehicle;
        currentVehicle = readUsVehicle(context);
      }
      unsaved = !currentVehicle.equals(savedVehicle);
    }
    return unsaved;
  }

  public final void updateUsPreference(SharedPreferences preferences, String key) {
    // Formats the US summaries. The activity is needed by the feet-and-inches formatter. Keys not
    // listed are left to updateSummary, which the caller runs next.
    final FragmentActivity activity = getActivity();
    if (isActivityGone(activity)) {
      return;
    }
    Preference preference = findPreference(key);
    String string;
    String weightText;
    switch (key) {
      case "PREFS_HEIGHT_US":
        // A missing value falls back to currentVehicle's height as a string of inches.
        string = preferences.getString(key,
            Integer.toString(currentVehicle.height));
        CharSequence heightText = FeetInchesDoubleEditPreference
            .formatFeetInches(activity, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(heightText);
        break;
      case "PREFS_LENGTH_US":
        string = preferences.getString(key,
            Integer.toString(currentVehicle.length));
        CharSequence lengthText = FeetInchesDoubleEditPreference
            .formatFeetInches(activity, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(lengthText);

        // throws on a malformed stored value
        Integer.parseInt(string);
        break;
      case "PREFS_WIDTH_US":
        string = preferences.getString(key,
                Integer.toString(currentVehicle.width));
        CharSequence widthText = FeetInchesDoubleEditPreference
                .formatFeetInches(activity, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(widthText);
        break;
      case "PREFS_WEIGHT_US":
        // The weight is parsed first, so a non-numeric value throws before any summary is set, and
        // the caller then restores the default.
        int grossWeight = Integer.parseInt(
            preferences.getString(key,
                Integer.toString(currentVehicle.grossWeight)));
        // The number is formatted with one resource string and highlighted inside a second one.
        weightText = getString(2132017675, grossWeight);
        preference.setSummary(highlightText(
            getString(2132017882, weightText),
            weightText, SettingsPrefs.LARGE_SIZE_SPAN));
        break;
      case "PREFS_WEIGHT2_US":
      case "PREFS_WEIGHT3_US":
        // A zero extra-trailer weight is replaced by 34000 and written back through the widget.
        // For example, a stored "0" is shown and saved as 34000. A missing key already defaults to
        // 34000.
        int grossWeight2 = Integer.parseInt(preferences.getString(key, Integer.toString(34000)));
        if (grossWeight2 == 0) {
          grossWeight2 = 34000;
          EditTextWithLabelPreference pref7 =
                  (EditTextWithLabelPreference) preference;
          pref7.setText(Integer.toString(grossWeight2));
        }
        weightText = getString(2132017675, grossWeight2);
        preference.setSummary(highlightText(
            getString(2132017882, weightText),
            weightText, SettingsPrefs.LARGE_SIZE_SPAN));
        break;
      default:
        break;
    }
  }

  public final void updateMetricSummary(SharedPreferences preferences, String key) {
    // The metric counterpart of updateUsPreference. It needs only a context, and keys not listed
    // are ignored.
    final Preference preference = findPreference(key);
    final Context context = getContext();
    if (context == null) {
      return;
    }
    String string;
    switch (key) {
      case "PREFS_WEIGHT_METRIC":
        string = preferences.getString(key,
            Integer.toString(currentVehicle.grossWeight));
        // The weight is parsed before the summary is set, so a bad value throws and the caller
        // restores it.
        int grossWeight = Integer.parseInt(string);
        String weightText = getString(2132017675,
            grossWeight);
        preference.setSummary(
            highlightText(
                getString(2132017876,
                    weightText),
                weightText, SettingsPrefs.LARGE_SIZE_SPAN));
        break;
      case "PREFS_WEIGHT2_METRIC":
      case "PREFS_WEIGHT3_METRIC":
        // The metric extra trailer weights use the same zero substitution, with 15400. A stored
        // "0" becomes 15400, both in the summary and in preferences.
        int weight2 = Integer.parseInt(preferences.getString(key, Integer.toString(15400)));
        if (weight2 == 0) {
          weight2 = 15400;
          EditTextWithLabelPreference pref2 =
                  (EditTextWithLabelPreference) preference;
          pref2.setText(Integer.toString(weight2));
        }
        String weightText2;
        weightText2 = getString(2132017675,
            weight2);
        preference.setSummary(highlightText(
            getString(2132017876, weightText2),
            weightText2, SettingsPrefs.LARGE_SIZE_SPAN));
        break;
      case "PREFS_HEIGHT_METRIC":
        string = preferences.getString(key,
            Integer.toString(currentVehicle.height));
        // The stored string is in centimetres and is formatted as metres and centimetres.
        CharSequence heightText = MetersCentimetersDoubleEditPreference
            .formatMetersCentimeters(context, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(heightText);
        break;
      case "PREFS_LENGTH_METRIC": {
        string = preferences.getString(key,
            Integer.toString(currentVehicle.length));
        CharSequence lengthText = MetersCentimetersDoubleEditPreference
            .formatMetersCentimeters(context, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(lengthText);
        break;
      }
      case "PREFS_WIDTH_METRIC":
        string = preferences.getString(key,
                Integer.toString(currentVehicle.width));
        CharSequence widthText = MetersCentimetersDoubleEditPreference
                .formatMetersCentimeters(context, string, SettingsPrefs.LARGE_SIZE_SPAN);
        preference.setSummary(widthText);
        break;
    }
  }

  public final void updateSummary(SharedPreferences preferences, String key) {
    if (isActivityGone(getActivity())) {
      return;
    }
    // The row is looked up before the switch and used without a null check in every case, so each
    // key handled here must exist in the loaded layout.
    Preference axlePreference = findPreference(key);
    switch (key) {
      case "PREFS_AXLES_US":
      case "PREFS_AXLES_METRIC":
        // A missing key gives -1. Like any count outside 2 to 33, it is replaced in the widget by
        // currentVehicle's axle count. For example, 40 becomes the default, while 2 and 33 are
        // kept.
        int axleCount = preferences.getInt(key, -1);
        if (axleCount < 2
                || axleCount > 33) {
          axleCount = currentVehicle.axleCount;
          NumberPickerPreference axleConfig = (NumberPickerPreference) axlePreference;
          axleConfig.setValue(axleCount);
        }
        String string = getString(2132017675, axleCount);
        axlePreference.setSummary(
                highlightText(string, string, SettingsPrefs.LARGE_SIZE_SPAN));
        // throws on a malformed stored trailer count
        if ("PREFS_AXLES_US".equals(key)) {
          Integer.parseInt(preferences.getString(
                  "PREFS_TRAILERS_US",
                  Integer.toString(currentVehicle.trailerCount)));
        } else {
          Integer.parseInt(preferences.getString(
                  "PREFS_TRAILERS_METRIC",
                  Integer.toString(currentVehicle.trailerCount)));
        }
        break;
      case "PREFS_HAZMAT_FLAG_US":
      case "PREFS_HAZMAT_FLAG_METRIC":
        // The flag is a bit set of nine bits, 1 through 256. Each set bit adds one line to the
        // summary, and zero uses a single fixed entry. For example, 5 sets bits 1 and 4 and gives
        // two lines; bits above 256 add nothing.
        int hazMatFlag = Integer.parseInt(preferences.getString(key, Integer.toString(0)));
        if (hazMatFlag == 0) {
          string = getString(2132018347, getString(2132018328), getString(2132018327));
        } else {
          StringBuilder b = new StringBuilder();
          if ((hazMatFlag & 1) != 0) {
            b.append(getString(2132018347, getString(2132018330), getString(2132018329)));
          }
          if ((hazMatFlag & 2) != 0) {
            // A newline is added only between entries, so the summary never starts with a line
            // break.
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018332), getString(2132018331)));
          }
          if ((hazMatFlag & 4) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018334), getString(2132018333)));
          }
          if ((hazMatFlag & 8) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018336), getString(2132018335)));
          }
          if ((hazMatFlag & 16) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018338), getString(2132018337)));
          }
          if ((hazMatFlag & 32) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018340), getString(2132018339)));
          }
          if ((hazMatFlag & 64) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018342), getString(2132018341)));
          }
          if ((hazMatFlag & 128) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018344), getString(2132018343)));
          }
          if ((hazMatFlag & 256) != 0) {
            if (b.length() > 0) {
              b.append("\n");
            }
            b.append(getString(2132018347, getString(2132018346), getString(2132018345)));
          }
          string = b.toString();
        }
        // The summary is plain text, unlike the highlighted summaries of the other rows.
        axlePreference.setSummary(string);
        break;
      case "PREFS_5THWHEEL_US":
      case "PREFS_5THWHEEL_METRIC":
        preferences.getBoolean(key, currentVehicle.have5thWheel);
        // When the fifth-wheel or trailer value changes, the length row's title and dialog title
        // are set to a fixed string.
        Preference trailerPref = findPreference(metric
                ? "PREFS_LENGTH_METRIC"
                : "PREFS_LENGTH_US");
        trailerPref.setTitle(trailerPref.getContext().getString(2132018374));
        if (trailerPref instanceof DialogPreference) {
          DialogPreference trailerPref2 = (DialogPreference) trailerPref;
          trailerPref2.setDialogTitle(trailerPref2.getContext().getString(2132018374));
        }
        break;
      case "PREFS_TRAILERS_US":
      case "PREFS_TRAILERS_METRIC":
        // Valid trailer counts are 0 to 3. A missing key gives "-1", and that or any other
        // out-of-range value is replaced by currentVehicle's count, which is written back to the
        // list.
        int trailerCount2 = Integer.parseInt(
                preferences.getString(key, "-1"));
        if (trailerCount2 < 0
                || trailerCount2 > 3) {
          trailerCount2 = currentVehicle.trailerCount;
          ListPreference listPreference2 =
                  (ListPreference) axlePreference;
          listPreference2.setValue(
                  Integer.toString(trailerCount2));
        }
        // title of the length preference
        Preference trailerPref2 = findPreference(metric
                ? "PREFS_LENGTH_METRIC"
                : "PREFS_LENGTH_US");
        trailerPref2.setTitle(trailerPref2.getContext().getString(2132018374));
        if (trailerPref2 instanceof DialogPreference) {
          DialogPreference dialogTrailerPref = (DialogPreference) trailerPref2;
          dialogTrailerPref.setDialogTitle(dialogTrailerPref.getContext().getString(2132018374));
        }
        // Row visibility follows the count: 3 shows both extra weights, 2 only the second, and 1
        // or 0 neither. Count 0 gets a plain summary and the others a highlighted one.
        switch (trailerCount2) {
          default:
            break;
          case 3: {
            String trailerCountNames = getString(2132018639);
            axlePreference.setSummary(
                highlightText(trailerCountNames, trailerCountNames, SettingsPrefs.LARGE_SIZE_SPAN));
            findPreference(metric
                    ? "PREFS_WEIGHT2_METRIC"
                    : "PREFS_WEIGHT2_US")
                    .setVisible(true);
            findPreference(metric
                    ? "PREFS_WEIGHT3_METRIC"
                    : "PREFS_WEIGHT3_US")
                    .setVisible(true);
            break;
          }
          case 2: {
            String trailerCountNames2 = getString(2132018641);
            axlePreference.setSummary(
                highlightText(trailerCountNames2, trailerCountNames2,
                    SettingsPrefs.LARGE_SIZE_SPAN));
            findPreference(metric
                    ? "PREFS_WEIGHT2_METRIC"
                    : "PREFS_WEIGHT2_US")
                    .setVisible(true);
            findPreference(metric
                    ? "PREFS_WEIGHT3_METRIC"
                    : "PREFS_WEIGHT3_US")
                    .setVisible(false);
            break;
          }
          case 1: {
            String trailerCountNames3 = getString(2132018638);
            axlePreference.setSummary(
                highlightText(trailerCountNames3, trailerCountNames3,
                    SettingsPrefs.LARGE_SIZE_SPAN));
            findPreference(metric
                    ? "PREFS_WEIGHT2_METRIC"
                    : "PREFS_WEIGHT2_US")
                    .setVisible(false);
            findPreference(metric
                    ? "PREFS_WEIGHT3_METRIC"
                    : "PREFS_WEIGHT3_US")
                    .setVisible(false);
            break;
          }
          case 0: {
            String trailerCountNames4 = getString(2132018637);
            axlePreference.setSummary(trailerCountNames4);
            findPreference(metric
                    ? "PREFS_WEIGHT2_METRIC"
                    : "PREFS_WEIGHT2_US")
                    .setVisible(false);
            findPreference(metric
                    ? "PREFS_WEIGHT3_METRIC"
                    : "PREFS_WEIGHT3_US")
                    .setVisible(false);
            break;
          }
        }
        break;
    }
  }

  public final void updateSaveIcon(Context context) {
    if (saveItem != null) {
      // The save icon is tinted with a colour only when hasUnsavedChanges is true; otherwise a
      // null tint is passed. A null drawable leaves the current icon in place.
      Integer tintColor = hasUnsavedChanges(context)
              ? Integer.valueOf(ContextCompat.getColor(context, 2131099696))
              : null;
      Drawable drawable = getTintedDrawable(context,
              2131231505, tintColor, PorterDuff.Mode.SRC_IN);
      if (drawable != null) {
        saveItem.setIcon(drawable);
      }
    }
  }

  public final void showSavedConfigurations(final FragmentActivity activity) {
    // Lists savedVehicles in a dialog. Picking an entry is handled by VehiclePickListener and
    // "Create new" by VehicleDialogListener.
    ResultItemAdapter arrayAdapter = new ResultItemAdapter(
        activity, android.R.layout.simple_list_item_1, savedVehicles);
    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(
        activity);
    dialogBuilder.setTitle("Choose a saved configuration");
    VehiclePickListener pickListener = new VehiclePickListener(this,
        arrayAdapter, activity, 1);
    dialogBuilder.setAdapter(arrayAdapter, pickListener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
    dialogBuilder.setNeutralButton("Create new", new VehicleDialogListener(this,
        activity, 0));
    dialogBuilder.show();
  }

  public final void refreshAllPreferences() {
    // Pushes the baseline profile of the active units into every widget, the reverse of
    // readMetricVehicle and readUsVehicle. The extra weights are set even when their rows end up
    // hidden.
    if (metric) {
      MetersCentimetersDoubleEditPreference heightPref =
          (MetersCentimetersDoubleEditPreference) findPreference("PREFS_HEIGHT_METRIC");
      heightPref.setValueFromCentimeters(metricVehicle.height);

      MetersCentimetersDoubleEditPreference lengthPref =
          (MetersCentimetersDoubleEditPreference) findPreference("PREFS_LENGTH_METRIC");
      lengthPref.setValueFromCentimeters(metricVehicle.length);

      MetersCentimetersDoubleEditPreference widthPref =
          (MetersCentimetersDoubleEditPreference) findPreference("PREFS_WIDTH_METRIC");
      widthPref.setValueFromCentimeters(metricVehicle.width);

      EditTextWithLabelPreference grossWeightPref =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_METRIC");
      grossWeightPref.setText(
              Integer.toString(metricVehicle.grossWeight));

      EditTextWithLabelPreference grossWeightPref2 =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT2_METRIC");
      grossWeightPref2.setText(
              Integer.toString(metricVehicle.grossWeight2));

      EditTextWithLabelPreference grossWeightPref3 =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT3_METRIC");
      grossWeightPref3.setText(
              Integer.toString(metricVehicle.grossWeight3));

      // The hazmat flag goes straight into preferences, since there is no widget value to set.
      getPreferenceManager().getSharedPreferences().edit()
          .putString("PREFS_HAZMAT_FLAG_METRIC",
              Integer.toString(metricVehicle.hazMatFlag))
          .apply();

      NumberPickerPreference axlesPref = (NumberPickerPreference) findPreference("PREFS_AXLES_METRIC");
      axlesPref.setValue(metricVehicle.axleCount);

      ListPreference vehicleListPreference =
          (ListPreference) findPreference("PREFS_TRAILERS_METRIC");
      vehicleListPreference
              .setValue(Integer.toString(metricVehicle.trailerCount));
      // Visibility follows the baseline trailer count. Here any count other than 2 or 3 hides both
      // extra weights, which includes 0, 1 and out-of-range values.
      switch (metricVehicle.trailerCount) {
        case 3:
          findPreference("PREFS_WEIGHT2_METRIC")
                  .setVisible(true);
          findPreference("PREFS_WEIGHT3_METRIC")
                  .setVisible(true);
          break;
        case 2:
          findPreference("PREFS_WEIGHT2_METRIC")
                  .setVisible(true);
          findPreference("PREFS_WEIGHT3_METRIC")
                  .setVisible(false);
          break;
        default:
          findPreference("PREFS_WEIGHT2_METRIC")
                  .setVisible(false);
          findPreference("PREFS_WEIGHT3_METRIC")
                  .setVisible(false);
          break;
      }

      SwitchPreference f2 = (SwitchPreference) findPreference(
              "PREFS_5THWHEEL_METRIC");
      f2.setChecked(metricVehicle.have5thWheel);
    } else {
      // The US branch mirrors the metric one, using inches and the _US keys.
      FeetInchesDoubleEditPreference heightPref =
          (FeetInchesDoubleEditPreference) findPreference("PREFS_HEIGHT_US");
      heightPref.setValueFromInches(usVehicle.height);

      FeetInchesDoubleEditPreference lengthPref =
          (FeetInchesDoubleEditPreference) findPreference("PREFS_LENGTH_US");
      lengthPref.setValueFromInches(usVehicle.length);

      FeetInchesDoubleEditPreference widthPref =
          (FeetInchesDoubleEditPreference) findPreference("PREFS_WIDTH_US");
      widthPref.setValueFromInches(usVehicle.width);

      EditTextWithLabelPreference grossWeightPref =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT_US");
      grossWeightPref.setText(
              Integer.toString(usVehicle.grossWeight));

      EditTextWithLabelPreference grossWeightPref2 =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT2_US");
      grossWeightPref2.setText(
              Integer.toString(usVehicle.grossWeight2));

      EditTextWithLabelPreference grossWeightPref3 =
          (EditTextWithLabelPreference) findPreference("PREFS_WEIGHT3_US");
      grossWeightPref3.setText(
              Integer.toString(usVehicle.grossWeight3));

      getPreferenceManager().getSharedPreferences().edit()
          .putString("PREFS_HAZMAT_FLAG_US",
              Integer.toString(usVehicle.hazMatFlag))
          .apply();

      NumberPickerPreference axlesPref = (NumberPickerPreference) findPreference("PREFS_AXLES_US");
      axlesPref.setValue(usVehicle.axleCount);

      ListPreference vehicleListPreference =
          (ListPreference) findPreference("PREFS_TRAILERS_US");
      vehicleListPreference
              .setValue(Integer.toString(usVehicle.trailerCount));
      // A count of 2, for example, shows only the second weight row.
      switch (usVehicle.trailerCount) {
        case 3:
          findPreference("PREFS_WEIGHT2_US")
                  .setVisible(true);
          findPreference("PREFS_WEIGHT3_US")
                  .setVisible(true);
          break;
        case 2:
          findPreference("PREFS_WEIGHT2_US")
                  .setVisible(true);
          findPreference("PREFS_WEIGHT3_US")
                  .setVisible(false);
          break;
        default:
          findPreference("PREFS_WEIGHT2_US")
                  .setVisible(false);
          findPreference("PREFS_WEIGHT3_US")
                  .setVisible(false);
          break;
      }

      SwitchPreference f2 = (SwitchPreference) findPreference(
              "PREFS_5THWHEEL_US");
      f2.setChecked(usVehicle.have5thWheel);
    }
  }


}
