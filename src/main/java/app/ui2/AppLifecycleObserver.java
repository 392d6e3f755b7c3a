/*
 * Tracks whether the app is in the foreground and tells the location update service about
 * lifecycle changes. It reacts to the lifecycle of whatever owner it is registered with. On start
 * and stop it sets the shared Application.inForeground flag while holding
 * Application.foregroundLock. On start, stop and resume it sends a local broadcast, limited to
 * this package, that carries an integer event code in a single extra. On stop and resume the code
 * depends on Application.isNavigating(): stop sends 36 while navigating and 35 otherwise, and
 * resume sends 34 or 33. On start it also deletes a stored low-satellite timestamp, unless that
 * value is unset or held at Long.MAX_VALUE. onCreate, onPause and onDestroy do nothing.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.albetia.smarttruckroute4.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.map.util.GpsUtils;

public final class AppLifecycleObserver implements DefaultLifecycleObserver
{
    /**
     * Used only for its package name in the outgoing intents; the broadcaster itself comes from
     * Application.instance.
     */
    public final Application application;

    public AppLifecycleObserver( Application application )
        { this.application = application; }

    @Override
    public final void onCreate( LifecycleOwner source )
        { }

    @Override
    public final void onStart( LifecycleOwner source )
        {
        SharedPreferences pairs = GpsUtils.getAppPreferences( Application.instance );
        // -1 is returned when the key is absent, so the check below skips a missing key as well as
        // one holding Long.MAX_VALUE; any other stored time, such as 1000, is removed on every
        // start.
        long shownTime = pairs.getLong( "PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", -1L );

        if (shownTime != -1L && shownTime != Long.MAX_VALUE)
            GpsUtils.getAppPreferences( Application.instance ).edit().remove( "PREFS_LAST_SHOWN_LOW_GPS_SATELLITE" ).apply();

        // Written under the shared lock, so code that also synchronizes on
        // Application.foregroundLock sees a consistent value.
        synchronized (Application.foregroundLock)
            { Application.inForeground = true; }

        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance( Application.instance );
        Context context = application;
        // Event 32 is sent on every start, whatever the navigation state; setPackage keeps the
        // intent inside this app.
        localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
            setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 32 ) );
        }

    @Override
    public final void onStop( LifecycleOwner source )
        {
        // The flag is cleared before either broadcast below is sent.
        synchronized (Application.foregroundLock)
            { Application.inForeground = false; }

        // Same action and extra key as onStart; only the event code differs.
        if (Application.isNavigating())
            {
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 36 ) );
            }
        else
            {
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                    setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 35 ) );
            }
        }

    @Override
    public final void onDestroy( LifecycleOwner source )
        { }

    @Override
    public final void onPause( LifecycleOwner source )
        { }

    @Override
    public final void onResume( LifecycleOwner source )
        {
        // No foreground flag is written here, because the lifecycle delivers onStart before
        // onResume and onStart has already set it.
        if (Application.isNavigating())
            {
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 34 ) );
            }
        else
            {
            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 33 ) );
            }
        }
    }
