/*
 * Uncaught-exception handler that schedules MainActivity to relaunch about 500 ms after a crash,
 * with the crash extra set and in a fresh task. It then passes the exception to the handler that
 * was the default when this object was built. If there was none, it exits with status 2.
 */
package app.ui2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;

public final class RestartOnCrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public RestartOnCrashHandler(final StreetViewActivity activity) {
        this.context = activity.getApplicationContext();
        // Captured at construction, so the handler that was the default before this object was
        // built is the one called after the restart is scheduled.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        final AlarmManager mgr = (AlarmManager) Application.instance.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // The one-shot, immutable PendingIntent fires once from a wall-clock alarm, and the
            // clear-task flags make the relaunched activity the root of a new task.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getActivity(Application.instance.getBaseContext(), 0, new Intent(context, MainActivity.class).putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.crash", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(2);
        }
    }
}
