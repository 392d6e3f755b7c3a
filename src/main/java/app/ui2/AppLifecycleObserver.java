package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;

import com.albetia.smarttruckroute4.Application;

import broadcast.LocalBroadcaster;
import app.map.util.MapUtils;

/**
 * Reacts to process lifecycle changes by sending location service events; empty callbacks do
 * nothing.
 */
public final class AppLifecycleObserver implements androidx.lifecycle.e
{
    public final Application application;

    public AppLifecycleObserver( Application application )
        { this.application = application; }

    @Override
    public final void a( LifecycleOwner source )
        { }

    @Override
    public final void h( LifecycleOwner source )
        {
        SharedPreferences pairs = MapUtils.getAppPreferences( Application.instance );
        // -1 means not stored; Long.MAX_VALUE is kept, and any other stored time is cleared when
        // the app comes forward.
        long shownTime = pairs.getLong( "PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", -1L );

        if (shownTime != -1L && shownTime != Long.MAX_VALUE)
            MapUtils.getAppPreferences( Application.instance ).edit().remove( "PREFS_LAST_SHOWN_LOW_GPS_SATELLITE" ).apply();

        // The foreground flag is set under the lock so readers on other threads see a consistent
        // value.
        synchronized (Application.foregroundLock)
            { Application.inForeground = true; }

        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance( Application.instance );
        Context context = application;
        // Event 32 tells the location service that the app is in the foreground.
        localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
            setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 32 ) );
        }

    @Override
    public final void i( LifecycleOwner source )
        {
        synchronized (Application.foregroundLock)
            { Application.inForeground = false; }

        // Going to the background sends event 36 when location access is available and 35 when it
        // is not.
        if (Application.isLocationAccessible())
            {
            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 36 ) );
            }
        else
            {
            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                    setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 35 ) );
            }
        }

    @Override
    public final void c( LifecycleOwner source )
        { }

    @Override
    public final void d( LifecycleOwner source )
        { }

    @Override
    public final void f( LifecycleOwner source )
        {
        // Sends event 34 when location access is available and 33 when it is not.
        if (Application.isLocationAccessible())
            {
            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 34 ) );
            }
        else
            {
            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance( Application.instance );
            Context context = application;
            localBroadcaster.sendBroadcast( new Intent( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" ).
                setPackage( context.getPackageName() ).putExtra( "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 33 ) );
            }
        }
    }
