/*
 * Handles taps on a link span inside text, choosing by kind: kinds 0 and 2 open a URL from a
 * string resource of the owning favorites fragment, kind 1 asks the hosting activity to show its
 * location-settings dialog, and any other kind opens a URL built from a string owner.
 */
package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.map.HttpFetcher;
import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.FavoritesActivity;

public final class ClickableLinkSpan
        extends ClickableSpan {

    public final int kind;
    /**
     * Either a FavoritesFragment or a String, depending on kind.
     */
    public final Object owner;

    public ClickableLinkSpan(Object object, int n) {
        this.kind = n;
        this.owner = object;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                GpsUtils.openUrl(view.getContext(), ((FavoritesFragment) this.owner).getString(2132017639));
                return;
            case 1: {
                FavoritesFragment favoritesFragment = (FavoritesFragment) this.owner;
                favoritesFragment.useTwoPane = true;
                ((FavoritesActivity) favoritesFragment.listener).showLocationSettingsDialog();
                return;
            }
            case 2:
                GpsUtils.openUrl(view.getContext(), ((FavoritesFragment) this.owner).getString(2132017639));
                return;
            default:
                // Here the owner must be a String; the other kinds need a FavoritesFragment, so a
                // mismatched kind fails on the cast.
                GpsUtils.openUrl(view.getContext(), HttpFetcher.localHost((String) this.owner));
                return;
        }
    }
}
