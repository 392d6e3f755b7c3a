/*
 * Reports status to a caller that started it for a result and closes at once, setting no layout:
 * three flags, with IsInBackground the negation of Application.isInForeground(), go in a bundle
 * under the "data" extra returned with RESULT_OK.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.map.BaseActivity;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

public class HeartbeatActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle responseData = new Bundle();
        responseData.putBoolean("IsRunning", LocationUpdateService.isRunning);
        responseData.putBoolean("IsInBackground", !Application.isInForeground());
        responseData.putBoolean("IsNavigating", Application.isNavigating());

        Intent responseIntent = new Intent().putExtra("data", responseData);

        setResult(Activity.RESULT_OK, responseIntent);

        finish();
    }

}
