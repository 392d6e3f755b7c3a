/*
 * A settings screen that shows app version, serial, memory and storage figures, and handles taps
 * on its rows: opening links and system settings, showing terms and license dialogs, and offering
 * email, SMS, in-app and phone-entry routes to support. onPreferenceTreeClick dispatches on the
 * tapped preference key, while onResume refreshes the summaries and reloads the advanced flag from
 * shared preferences. Three quick taps on the app row persist PREFS_SHOW_ADVANCE. A countdown
 * toast, shown through the main-thread handler, and a delayed task track these taps. The account
 * receiver is registered in onStart and unregistered in onStop, so it listens only while the
 * fragment is started. The static contact helpers build the same device line (app version, OS
 * release, maker, model, hashed serial, Play services code, optional last location) for their
 * messages.
 */
package app.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.broadcast.ServiceResultReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import app.ui.ContextHolder;
import androidx.appcompat.app.AlertDialog;
import app.ui2.DialogShowListener5;
import app.ui2.DialogShowListener3;
import androidx.core.app.JobIntentService;
import app.map.util.GpsUtils;
import app.preference.BasePreferenceFragment;
import app.preference.dialog.EditPairDialog;
import app.route.RouteRepository;
import tasks.DelayedAction;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Preference screen with app information, memory and storage usage,
 * and ways to contact support.
 */
public class AboutPreferenceFragment extends BasePreferenceFragment
{
    /**
     * Bound to the main looper, so resetTapTask runs on the UI thread, the same thread that
     * changes tapCount in onPreferenceTreeClick.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Counts taps on the PREFS_ABOUT_APP row while advanced settings are off. It returns to 0 when
     * the third tap enables them.
     */
    public int tapCount;
    /**
     * Mirrors the stored PREFS_SHOW_ADVANCE flag and is reloaded on every onResume. Once true,
     * further taps on the app row do nothing.
     */
    public boolean advancedEnabled;
    /**
     * Posted 1000 ms after each counted tap and removed at the start of the next one, so only the
     * task from the latest tap stays pending.
     */
    public final DelayedAction resetTapTask = new DelayedAction(this, 21);
    /**
     * Created on the second tap and then reused, so later taps change its text instead of stacking
     * new toasts. onPause and the enabling tap cancel it.
     */
    public Toast toast;

    public boolean registered = false;
    /**
     * Listens for the account service broadcast from onStart to onStop. The register row enqueues
     * its request to that service.
     */
    public final ServiceResultReceiver accountReceiver = new ServiceResultReceiver(this, 21);

    @Override
    public final void loadPreferences() {
        addPreferencesFromResource(R.xml.pref_about);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity activity = getActivity();
        // When the activity is gone, every case is skipped and only the base class handles the
        // click.
        if (GpsUtils.isActivityGone(activity)) return super.onPreferenceTreeClick(preference);

        switch (preference.getKey()) {
            case "PREFS_ABOUT_APP":
                if (!advancedEnabled) {
                    // Dropping the pending reset first means the one-second window restarts from
                    // this tap.
                    handler.removeCallbacks(resetTapTask);
                    tapCount += 1;

                    // three taps, each within a second of the last, enable advanced settings
                    if (tapCount >= 3) {
                        // Counting starts over, so advanced mode could be re-armed from zero if
                        // the stored flag were cleared later.
                        tapCount = 0;
                        if (toast != null) toast.cancel();

                        // enable advanced settings menu
                        advancedEnabled = true;
                        // Persisted at once with apply(), so onResume reads it back as true and
                        // keeps advancedEnabled set.
                        GpsUtils.getAppPreferences(activity).edit().putBoolean("PREFS_SHOW_ADVANCE", true).apply();

                        // show advanced settings enabled message
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.pref_about_advanced_enabled);
                        builder.setMessage(R.string.pref_about_advanced_enabled_blurb);
                        builder.setPositiveButton(android.R.string.ok, null);
                        GpsUtils.showDialog(builder.create());
                        // Leaving the switch here skips the postDelayed below, so no reset task is
                        // left pending after advanced mode turns on.
                        break;

                    } else if (tapCount > 1) {
                        // The first tap shows nothing because tapCount is then 1. The toast
                        // appears only from the second tap on.
                        if (toast == null) toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
                        int endCount = 3;
                        // Example: on the second tap tapCount is 2, so countdown is 3 - 2 = 1, and
                        // the plural resource gets 1 both to choose its form and to fill its
                        // number.
                        int countdown = endCount - tapCount;
                        toast.setText(activity.getResources().getQuantityString(R.plurals.tap_quantity, countdown, countdown));
                        toast.show();
                    }
                    handler.postDelayed(resetTapTask, 1000);
                }
                break;

            case "PREFS_ABOUT_VISIT":
                GpsUtils.openUrl(activity, getString(R.string.route_link_privacy));
                break;

            case "PREFS_ABOUT_LOCATION_PERMISSIONS":
                try {
                    // Opens the system app-details page for this package, where location
                    // permissions are set. The package: URI tells the settings app which app to
                    // show.
                    Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", activity.getPackageName(), null));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    // ActivityNotFoundException is caught because some devices have no activity
                    // for this intent.
                    Toast.makeText(activity, R.string.unable_to_open_toast, Toast.LENGTH_SHORT).show();
                }
                break;

            case "PREFS_ABOUT_DATA_USAGE":
                try {
                    // Points at a fixed system settings component by class name. A device without
                    // that activity throws ActivityNotFoundException, which is caught below.
                    Intent intent = new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.unable_to_open_toast, Toast.LENGTH_SHORT).show();
                }
                break;

            case "PREFS_ABOUT_MEM_USAGE":
                // The summary is recomputed on tap, so the user can refresh the memory figures
                // without leaving the screen.
                updateMemoryUsage(activity, preference);
                break;

            case "PREFS_ABOUT_STORAGE_USAGE":
                updateStorageUsage(activity, preference);
                break;

            case "PREFS_ABOUT_TOS": {
                // The activity is fetched again and checked before the dialog is built on it.
                FragmentActivity activity1 = getActivity();
                if (!GpsUtils.isActivityGone(activity1)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity1);
                    builder.setTitle(R.string.tos_title);
                    builder.setMessage(R.string.tos_message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, null);
                    GpsUtils.showDialog(builder.create());
                }
                break;
            }

            case "PREFS_ABOUT_CONTACT": {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.contact_to_support_title);
                // Items are matched by position in R.array.contact_us_options: 0 email, 1 phone
                // entry, 2 system info, 3 SMS. Any other index does nothing.
                builder.setItems(R.array.contact_us_options, (DialogInterface dialog1, int which) -> {
                    // No need to dismiss dialog. It already dismisses.
                    switch (which) {
                        case 0:
                            sendFeedbackEmail(activity);
                            break;
                        case 1:
                            showPhoneInputDialog(this);
                            break;
                        case 2:
                            showSystemInfoDialog(activity);
                            break;
                        case 3:
                            sendSmsReport(activity);
                            break;
                    }
                });
                builder.show();
                break;
            }

            case "PREFS_ABOUT_INTERACTIVE_MANUAL":
                GpsUtils.openUrl(activity, getString(R.string.route_video_manual));
                break;

            case "PREFS_ABOUT_SINGLEDATEANDTIMEPICKER_LICENSE": {
                FragmentActivity activity1 = getActivity();
                if (!GpsUtils.isActivityGone(activity1)) {
                    showLicenseInfoDialog(activity1);
                }
                break;
            }

            case "PREFS_ABOUT_REGISTER": {
                Context applicationContext = activity.getApplicationContext();
                // The application context is used, so the enqueued work does not hold a reference
                // to this activity.
                Intent intent = new Intent(applicationContext, AccountJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.action.get_is_registration_required");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_param_request_code", 100L);
                // JobIntentService requires every enqueue for the same service class to use one
                // job id, so this value must match any other enqueue of AccountJobIntentService.
                JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, intent);
                break;
            }

            case "PREFS_ABOUT_TELL_A_FRIEND": {
                FragmentActivity activity1 = getActivity();
                if (!GpsUtils.isActivityGone(activity1)) {
                    String subject = getString(R.string.tell_a_friend_not_installed_subject);
                    String message = getString(R.string.tell_a_friend_not_installed_message);
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // The selector with a mailto: URI narrows the chooser to email handlers, while
                    // the extras stay on the outer SENDTO intent.
                    intent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.tell_a_friend_not_installed_email_chooser_title)));
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(activity1, R.string.unable_to_send_toast, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            default:
                break;
        }

        // Every handled case still falls through to the base class, and its result is what this
        // method returns.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops a countdown toast from staying on screen after the user leaves.
        if (toast != null) toast.cancel();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) return;

        Preference pref;
        pref = findPreference("PREFS_ABOUT_VERSION");
        // The summary holds two lines: the app version, then the Play services version code after
        // "PlayServices:".
        if (pref != null) pref.setSummary(GpsUtils.getAppVersion(context) + "\nPlayServices:" + GpsUtils.getGmsVersionCode(context));

        pref = findPreference("PREFS_ABOUT_SERIAL");
        if (pref != null) pref.setSummary(GpsUtils.getFormattedSerial());

        pref = findPreference("PREFS_ABOUT_MEM_USAGE");
        // Memory and storage are measured on every resume, so the summaries are current whenever
        // the screen comes back into view.
        if (pref != null) updateMemoryUsage(context, pref);

        pref = findPreference("PREFS_ABOUT_STORAGE_USAGE");
        if (pref != null) updateStorageUsage(context, pref);

        boolean showAdvanced = false;
        // If PREFS_SHOW_ADVANCE was stored as a non-boolean, getBoolean throws ClassCastException.
        // The flag then stays false.
        try {
            showAdvanced = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ADVANCE", false);
        } catch (ClassCastException ignored) {}
        advancedEnabled = showAdvanced;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context = getContext();
        if (context == null) return;
        IntentFilter filterAccount = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app on this
        // action reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(accountReceiver, filterAccount);
    }

    @Override
    public final void onStop() {
        super.onStop();
        Context context = getContext();
        if (context == null) return;
        // Pairs with the registration in onStart. Broadcasts sent while the fragment is stopped
        // are not delivered to this receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // Sets the activity title only when the activity is still usable.
        if (!GpsUtils.isActivityGone(activity)) activity.setTitle(R.string.settings_about);

        getListView().addItemDecoration(new ContextHolder(view.getContext()));
    }

    /**
     * Builds a support SMS with device details and hands it to an SMS app. It is static and takes
     * any Context, so it can be started from outside this fragment.
     */
    public static void sendSmsReport(Context c) {
        String smsReportNumber = c.getString(R.string.route_support_sms_number);

        StringBuilder sb = new StringBuilder();
        sb.append(GpsUtils.getAppVersion(c))
           .append(", ").append(Build.VERSION.RELEASE)
           .append(", ").append(Build.MANUFACTURER)
           .append(", ").append(Build.MODEL)
           .append("\n").append(RouteRepository.getInstance().getHashedSerial("ttt"))
           .append("\n").append(GpsUtils.getGmsVersionCode(c));
        Location currentLocation = Application.getLastLocation();
        // Coordinates are added only when a last location is known. Otherwise the message goes
        // straight from the Play services code to the closing text.
        if (currentLocation != null)
            sb.append("\n").append(new LatLon(currentLocation.getLatitude(), currentLocation.getLongitude()));
        sb.append("\n").append(c.getString(R.string.send_feedback_sms_message));
        String msg = sb.toString();

        Intent i = new Intent();
        // The number is both in the sms: URI and in the "address" extra. The body is in both
        // "sms_body" and EXTRA_TEXT, so an SMS app reading any of these gets the values.
        i.setData(Uri.parse("sms:" + smsReportNumber));
        i.putExtra("address", smsReportNumber);
        i.putExtra("sms_body", msg);
        i.putExtra(Intent.EXTRA_TEXT, msg);
        i.setAction(Intent.ACTION_SENDTO);
        String packageName = Telephony.Sms.getDefaultSmsPackage(c);
        // Pins the intent to the default SMS app when one is set. With no default, the system
        // resolves the SENDTO intent as usual.
        if (packageName != null)
            i.setPackage(packageName);
        try {
            c.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(c, R.string.unable_to_send_toast, Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Toast.makeText(c, "Unable to use SMS/Text. Please use Instant Message.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the device details as the dialog message, with a five-line editable field below. The
     * field is prefilled with the three receipt lines.
     */
    public static void showSystemInfoDialog(@NonNull Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append(GpsUtils.getAppVersion(activity))
                .append(", ").append(Build.VERSION.RELEASE)
                .append(", ").append(Build.MANUFACTURER)
                .append(", ").append(Build.MODEL)
                .append("\n").append(RouteRepository.getInstance().getHashedSerial("ttt"))
                .append("\n").append(GpsUtils.getGmsVersionCode(activity));
        Location currentLocation = Application.getLastLocation();
        if (currentLocation != null)
            sb.append("\n").append(new LatLon(currentLocation.getLatitude(), currentLocation.getLongitude()));
        String msg = sb.toString();

        // Each receipt line ends with one newline. These prefill the input field and are also
        // handed to DialogShowListener3.
        String fixedMessage = activity.getString(R.string.send_feedback_receipt_paid_product_desc) + "\n"
                + activity.getString(R.string.send_feedback_receipt_paid_product_desc_2) + '\n'
                + activity.getString(R.string.send_feedback_receipt_paid_product_desc_3) + '\n';
        activity.getString(R.string.route_support_intro_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.send_feedback_subject);
        builder.setMessage(msg);
        builder.setCancelable(false);
        // Both buttons get null listeners here. What happens on send is left to the show listener
        // set on the EditPairDialog wrapper.
        builder.setPositiveButton(R.string.md_send_label, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();

        EditPairDialog dlg = new EditPairDialog(dialog);
        dlg.setShowListener(new DialogShowListener3(dlg, fixedMessage, activity));
        TextView input = dlg.firstField;
        input.setMinLines(5);
        input.setMaxLines(5);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Clearing the field before appending makes sure the prefill is exactly fixedMessage.
        input.setText("");
        input.append(fixedMessage);
        // Only the first field of the pair dialog is used, so the second one is hidden.
        dlg.secondField.setVisibility(View.GONE);
        // The window exists once create() has run, so the soft-input mode can be set before
        // showing. The keyboard starts hidden until focusInput runs.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dlg.show();
        dlg.focusInput();
    }

    /**
     * Opens an email chooser addressed to support. The body holds the receipt lines, then the
     * device line, then every PREFS_ setting.
     */
    public static void sendFeedbackEmail(@NonNull Context c) {
        String[] send_feedback_to = { c.getString(R.string.email_support) };
        String send_feedback_subject = c.getString(R.string.send_feedback_subject);

        // Each receipt line is followed by blank lines, and the last by four newlines, so the user
        // has room to write under each prompt.
        String intentBody = c.getString(R.string.send_feedback_receipt_paid_product_desc) + "\n\n\n"
                + c.getString(R.string.send_feedback_receipt_paid_product_desc_2) + "\n\n\n"
                + c.getString(R.string.send_feedback_receipt_paid_product_desc_3) + "\n\n\n\n";

        StringBuilder deviceInformation = new StringBuilder();
        deviceInformation.append(GpsUtils.getAppVersion(c))
                .append(", ").append(Build.VERSION.RELEASE)
                .append(", ").append(Build.MANUFACTURER)
                .append(", ").append(Build.MODEL)
                .append('\n').append(RouteRepository.getInstance().getHashedSerial("ttt"))
                .append('\n').append(GpsUtils.getGmsVersionCode(c));

        Location currentLocation = Application.getLastLocation();
        if (currentLocation != null) {
            deviceInformation.append('\n').append(new LatLon(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
        // The blank line separates the device details from the settings list that follows.
        deviceInformation.append("\n\n");

        // append all app settings, without their "PREFS_" prefix, sorted
        SharedPreferences prefs = GpsUtils.getAppPreferences(c);
        List<String> sharedPrefStrings = new ArrayList<>();
        Map<String, ?> sharedPrefMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : sharedPrefMap.entrySet()) {
            // Only keys starting with PREFS_ are reported. Entries with null values are skipped.
            if (entry.getKey().startsWith("PREFS_") && entry.getValue() != null) {
                try {
                    // substring(6) drops the six-character "PREFS_" prefix. For example,
                    // PREFS_UNITS holding true becomes "UNITS : true" plus a newline.
                    sharedPrefStrings.add(entry.getKey().substring(6) + " : " + entry.getValue() + '\n');
                } catch (IndexOutOfBoundsException ignored) {}
            }
        }
        // Each line starts with its key, so sorting the lines orders the settings by key name.
        Collections.sort(sharedPrefStrings);

        StringBuilder bodyToSend = new StringBuilder(intentBody + deviceInformation);
        for (String sp : sharedPrefStrings) {
            bodyToSend.append(sp);
        }

        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.putExtra(Intent.EXTRA_EMAIL, send_feedback_to);
        i.putExtra(Intent.EXTRA_SUBJECT, send_feedback_subject);
        i.putExtra(Intent.EXTRA_TEXT, bodyToSend.toString());
        // The mailto: selector limits the chooser to email apps. The recipient, subject and body
        // travel as extras on the outer intent.
        i.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
        try {
            c.startActivity(Intent.createChooser(i, c.getString(R.string.send_feedback_email_chooser_title)));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(c, R.string.unable_to_send_toast, Toast.LENGTH_LONG).show();
        }
    }

    private static void showLicenseInfoDialog(@NonNull Activity activity) {
        // TextUtils.concat keeps the styling and spans of each resource text, with a blank line
        // between sections.
        CharSequence message = TextUtils.concat(activity.getText(R.string.pref_about_data_in_this_app_info), "\n\n",
                activity.getText(R.string.android_open_source_project_legal), "\n\n",
                activity.getText(R.string.freemarker_legal), "\n\n",
                activity.getText(R.string.pref_about_markdown_info), "\n\n",
                activity.getText(R.string.pref_about_process_phoenix_info), "\n\n",
                activity.getText(R.string.pref_about_singledatetimepickerinfo), "\n\n",
                activity.getText(R.string.pref_about_data_sources_info));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pref_about_title_licenses);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        // The dialog must be shown before findViewById can return its message view, which is why
        // this call comes before the link setup below.
        GpsUtils.showDialog(dialog);

        // make links in the license texts clickable
        View messageView = dialog.findViewById(android.R.id.message);
        // The instanceof check also covers a null result when the message view is not found.
        if (messageView instanceof TextView) {
            ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns false without showing anything when the fragment's activity is gone, and true once
     * the phone-entry dialog has been shown.
     */
    public static boolean showPhoneInputDialog(AboutPreferenceFragment aboutPreferenceFragment) {
        FragmentActivity activity = aboutPreferenceFragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.contact_to_support_text_yourself_title);
        builder.setMessage(R.string.send_feedback_enter_phone_ssn);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.md_done_label, null);
        // Cancel just dismisses the dialog. The Done button has no listener here and relies on
        // DialogShowListener5.
        builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialogInterface, int which) -> dialogInterface.dismiss());

        AlertDialog dialog = builder.create();

        EditPairDialog dlg = new EditPairDialog(dialog);
        dlg.setShowListener(new DialogShowListener5(aboutPreferenceFragment, dlg, 6));
        TextView dialogMessage = dlg.firstField;
        dialogMessage.setHint(R.string.pref_general_server_url_summary);
        // TYPE_CLASS_PHONE brings up a phone-number keypad for the single visible field.
        dialogMessage.setInputType(InputType.TYPE_CLASS_PHONE);
        dlg.secondField.setVisibility(View.GONE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dlg.show();
        GpsUtils.enlargeDialogMessage(dlg);
        return true;
    }

    public final void updateMemoryUsage(@NonNull Context c, @NonNull Preference pref) {
        Context context = pref.getContext();
        try {
            // Any exception while reading memory lands in the catch below, which shows the failure
            // summary instead of the figures.
            ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                pref.setSummary(context.getString(R.string.prefs_about_app_info_failed));
                return;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // Fills memoryInfo with device-wide totals, including the lowMemory flag that chooses
            // the summary styling below.
            activityManager.getMemoryInfo(memoryInfo);
            long systemTotal = memoryInfo.totalMem;
            long systemAvailable = memoryInfo.availMem;

            Debug.MemoryInfo[] pids = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            // The Debug.MemoryInfo totals are in kilobytes, so the sum is multiplied by 1024 to
            // get bytes. Example: 40000 kB dirty plus 10000 kB clean gives 51,200,000 bytes.
            long appMemory = (pids[0].getTotalPrivateDirty() + pids[0].getTotalPrivateClean()) * 1024L;

            String systemTotalStr = GpsUtils.formatFileSize(systemTotal);
            String systemAvailableStr = GpsUtils.formatFileSize(systemAvailable);
            String appMemoryStr = GpsUtils.formatFileSize(appMemory);
            // The formatted figures fill the summary template in the order app, available, total.
            // The same strings are passed to highlightAll with a 1.1x size span.
            CharSequence highlighted = GpsUtils.highlightAll(getString(R.string.pref_about_phone_memory_summary, appMemoryStr, systemAvailableStr, systemTotalStr),
                    new CharSequence[] {appMemoryStr, systemAvailableStr, systemTotalStr},
                    new RelativeSizeSpan(1.1f));

            if (!memoryInfo.lowMemory)
                pref.setSummary(GpsUtils.highlightText(highlighted, systemAvailableStr,
                    new ForegroundColorSpan(ContextCompat.getColor(c, R.color.yellow_materialLite))));
            else
                pref.setSummary(highlighted);

        } catch (Exception ignored) {
            pref.setSummary(context.getString(R.string.prefs_about_app_info_failed));
        }
    }

    public final void updateStorageUsage(@NonNull Context c, @NonNull Preference pref) {
        ApplicationInfo applicationInfo = c.getApplicationInfo();
        // StatFs is pointed at the app's data directory, so the totals describe the volume holding
        // app data.
        StatFs statFs = new StatFs(applicationInfo.dataDir);

        long systemTotal = statFs.getTotalBytes();
        long systemAvailable = statFs.getAvailableBytes();
        long appTotal = GpsUtils.getFolderSize(new File(applicationInfo.dataDir));
        // The cache figure adds the internal and external cache directories.
        long cacheTotal = GpsUtils.getFolderSize(c.getCacheDir()) + GpsUtils.getFolderSize(c.getExternalCacheDir());

        String systemTotalStr = GpsUtils.formatFileSize(systemTotal);
        String systemAvailableStr = GpsUtils.formatFileSize(systemAvailable);
        String appTotalStr = GpsUtils.formatFileSize(appTotal);
        String cacheTotalStr = GpsUtils.formatFileSize(cacheTotal);
        // The template gets four values in order: app total, cache, available, system total. They
        // are passed to highlightAll with a 1.1x size span.
        CharSequence highlighted = GpsUtils.highlightAll(getString(R.string.pref_about_storage_usage_summary, appTotalStr, cacheTotalStr, systemAvailableStr, systemTotalStr),
                new CharSequence[] {appTotalStr, cacheTotalStr, systemAvailableStr, systemTotalStr},
                new RelativeSizeSpan(1.1f));

        pref.setSummary(highlighted);
    }
}
