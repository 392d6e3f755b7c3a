// Boot receiver: opens the main screen after the device starts; enabled only while PREFS_AUTO_START is on.
package com.albetia.smarttruckroute4.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albetia.smarttruckroute4.MainActivity;

import app.map.util.GpsUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (!GpsUtils.getAppPreferences(context).getBoolean("PREFS_AUTO_START", false)) {
            return;
        }
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
