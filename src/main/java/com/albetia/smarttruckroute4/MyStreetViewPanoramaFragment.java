/*
 * Wraps the Street View panorama fragment's view creation so that any exception is reported
 * through CrashReporter, after device info is collected, and then rethrown so the failure still
 * reaches the caller.
 */
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.CrashReporter;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

/**
 * Our custom version of SupportStreetViewPanoramaFragment, with explicit error handling.
 */
public class MyStreetViewPanoramaFragment extends SupportStreetViewPanoramaFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        catch (Exception e) {
            CrashReporter crashReporter = new CrashReporter(inflater.getContext());

            crashReporter.collectDeviceInfo();
            crashReporter.uncaughtException(Thread.currentThread(), e);

            // Rethrowing compiles because the try body throws no checked exceptions, so e can only
            // be unchecked.
            throw e;
        }
    }

}
