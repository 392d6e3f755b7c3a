/*
 * Handles uncaught exceptions by appending a plain-text crash report to an app-private file, then
 * passing the exception to the handler that was the default when this object was built. The report
 * starts with a device header only if collectDeviceInfo ran before the crash. When the exception's
 * cause text names DeadSystemException, no report is written and the previous handler is skipped.
 * Instead, an alarm restarts MainActivity a moment later.
 */
package app.map;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.RouteRepository;
import app.map.util.GpsUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public final Context context;
    public String deviceInfo;
    /**
     * Captured at construction, so this object must be built before it is installed as the default
     * handler, or it would capture itself.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public final void collectDeviceInfo() {
        final Context context = this.context;
        final String appVersion = GpsUtils.getAppVersion(context);
        final String osVersion = Build.VERSION.RELEASE;
        final String deviceManufacturer = Build.MANUFACTURER;
        final String deviceModel = Build.MODEL;
        final String deviceIdHash = RouteRepository.getInstance().getHashedSerial("ttt");
        final int playServicesVersion = GpsUtils.getGmsVersionCode(context);
        // Three lines: app version, OS release, manufacturer and model joined by ", ", then the
        // hashed serial, then the Play services version code. The string ends with a newline, so
        // the timestamp appended in writeStackTrace starts its own line.
        deviceInfo = new StringBuilder()
                .append(appVersion).append(", ")
                .append(osVersion).append(", ")
                .append(deviceManufacturer)
                .append(", ").append(deviceModel)
                .append("\n").append(deviceIdHash)
                .append("\n").append("PlayServices:").append(playServicesVersion).append("\n")
                .toString();
    }

    public final void writeStackTrace(boolean fromLog, Throwable ex) {
        final String lineSeparator = "\n";
        final Throwable cause = ex.getCause();
        final StringBuilder result = new StringBuilder();

        if (deviceInfo != null) {
            // The current epoch milliseconds follow the device lines, so each report appended to
            // the shared file carries its own time.
            result.append("------------ Device ------------\n")
                    .append(deviceInfo).append(System.currentTimeMillis())
                    .append(lineSeparator).append("-------------------------------\n").append(lineSeparator);
        }

        if (fromLog) {
            result.append("------- Stack trace (Log)------\n");
        } else {
            result.append("--------- Stack trace ---------\n");
        }

        // The exception's toString gives its class name and message. Only this exception and one
        // level of cause are written; any deeper causes are left out.
        result.append(ex).append(lineSeparator);
        for (StackTraceElement element : ex.getStackTrace()) {
            result.append("    at ").append(element.toString()).append(lineSeparator);
        }

        result.append("-------------------------------").append(lineSeparator).append(lineSeparator);

        if (cause != null) {
            result.append("------------ Cause ------------").append(lineSeparator).append(cause).append(lineSeparator);
            for (StackTraceElement element : cause.getStackTrace()) {
                result.append("    at ").append(element.toString()).append(lineSeparator);
            }

            result.append("-------------------------------").append(lineSeparator).append(lineSeparator);
        }

        result.append(lineSeparator).append(lineSeparator);

        // MODE_APPEND adds each report to the end of stack.trace across crashes. getBytes uses the
        // platform default charset. Write errors are ignored, so the default handler in
        // uncaughtException is still reached.
        try (final FileOutputStream trace = context.openFileOutput("stack.trace", Context.MODE_APPEND)) {
            trace.write(result.toString().getBytes());
            trace.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final Throwable cause = ex.getCause();
        // The cause is matched by its string form, not by its type.
        if (cause != null && cause.toString().contains("android.os.DeadSystemException")) {
            // Restart the main activity shortly instead of reporting the crash
            final AlarmManager mgr = (AlarmManager) Application.instance.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                final long waitBeforeRestartMs = 500;
                final Context baseContext = Application.instance.getBaseContext();
                // The extra tells MainActivity it was restarted after this crash. FLAG_ONE_SHOT
                // lets the intent fire once. FLAG_IMMUTABLE meets the explicit-mutability rule on
                // newer Android versions.
                final PendingIntent intent = PendingIntent.getActivity(baseContext, 0,
                        new Intent(context, MainActivity.class)
                                .putExtra("com.albetia.smarttruckroute4.au.MyExceptionHandler.extra.deadsystemexception_crash", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // RTC uses wall-clock time and does not wake the device; the restart is due 500 ms
                // after now.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + waitBeforeRestartMs, intent);
            }
        } else {
            writeStackTrace(false, ex);
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
