/*
 * Checks that the Application named in the manifest is created under Robolectric. During creation
 * it stores itself in Application.instance and installs a CrashReporter holding it as the default
 * uncaught exception handler. It also registers a ConnectivityCallback for itself with the
 * ConnectivityManager.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.map.CrashReporter;
import app.ui2.ConnectivityCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestApplicationIsCreatedAndSetsItsStatics() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        assertSame(app, Application.instance);
        // crashes are reported, then passed on to the handler that was there before
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertSame(app, ((CrashReporter) Thread.getDefaultUncaughtExceptionHandler()).context);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Other network callbacks may be registered too; the check passes as long as one is a
        // ConnectivityCallback whose application field is this app.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().stream()
                .anyMatch(callback -> callback instanceof ConnectivityCallback && ((ConnectivityCallback) callback).application == app));
    }
}
