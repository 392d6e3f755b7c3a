/*
 * Loads saved itineraries into a RecentPlacesFragment and builds its empty-state text.
 * onCreateLoader returns a CursorLoader over the itinerary table, filtered by an optional search
 * phrase. onLoadFinished stores the cursor on the fragment and refreshes its PlaceListAdapter. It
 * then either hides the empty view or fills it with clickable icons and links. onLoaderReset
 * clears the fragment's cursor so the list stops reading it. The fragment's cursor, recyclerView,
 * emptyView and locationEnabled fields are the state shared with the list and its listeners.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.route.GeoPlaceColumns;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.R;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager.LoaderCallbacks;

public final class ItinerariesLoaderCallbacks implements LoaderCallbacks {
    
    public final Context context;
    public final RecentPlacesFragment fragment;

    public ItinerariesLoaderCallbacks(RecentPlacesFragment fragment, Context context) {
        super();
        this.fragment = fragment;
        this.context = context;
    }

    // region LoaderCallbacks Interface Members

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Both stay null when no phrase is given, so the loader returns every itinerary.
        String where = null;
        String[] whereArgs = null;

        if (args != null && args.containsKey("search_phrase")) {
            String searchPhrase = args.getString("search_phrase");
            if (!TextUtils.isEmpty(searchPhrase)) {
                // A single character is a prefix match: "a" becomes "a%". Longer phrases match
                // anywhere: "ab" becomes "%ab%", bound twice to the same column through OR.
                if (searchPhrase.length() == 1) {
                    whereArgs = new String[] { searchPhrase + '%' };
                    where = "(`_data3` LIKE ?)";
                }
                else {
                    whereArgs = new String[] { '%' + searchPhrase + '%', '%' + searchPhrase + '%' };
                    where = "(`_data3` LIKE ?) OR (`_data3` LIKE ?)";
                }
            }
        }

        // Rows are sorted by _data3, ignoring case. _id must be projected because the type 0
        // delete handler looks it up with getColumnIndexOrThrow.
        return new CursorLoader(context, GeoPlaceColumns.itineraryUri, new String[] {
                "_id", "_data3", "_idata1" },
                where, whereArgs, "_data3 COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Swap the new cursor in ...
        Cursor cursor = fragment.cursor = (Cursor)data;
        {
            // The cursor is stored on the fragment before the adapter is notified, so the adapter
            // rebinds against the new data.
            final RecyclerView recyclerView = fragment.recyclerView;
            if (recyclerView != null) {
                // The cast throws if the RecyclerView holds another adapter type; a null adapter
                // passes the cast and is skipped.
                final RecyclerView.Adapter adapter = (PlaceListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        final Context context = this.context;
        final boolean syncEnabled = SettingsPrefs.isUseSyncItineraries(context);
        // A null cursor counts as empty and leads to the empty-state text.
        final boolean emptyList = (cursor == null || cursor.getCount() == 0);
        final RecentPlacesFragment fragment = this.fragment;

        if (!emptyList) {
            fragment.emptyView.setVisibility(View.GONE);
            fragment.emptyView.setText(null);

            if (syncEnabled) {
                // With sync on, the do-not-remind flag is removed, so if sync is later turned off
                // the prompt can appear again.
                GpsUtils.getAppPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES").apply();
            }
            else if (!syncEnabled && !GpsUtils.getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES", false) && !fragment.locationEnabled) {
                // Prompt the user once to enable Itineraries Auto-sync
                fragment.locationEnabled = true;

                // locationEnabled is set before the dialog is shown and acts as a one-shot guard.
                // Later loads on the same fragment skip the prompt, even if the user chose Remind
                // me later.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Enable Auto-sync?");
                builder.setMessage("Your Itineraries are not backed up with Auto-sync.\nThey will be lost if your device ever gets damaged.\nEnabling Auto-Sync will automatically save your Itineraries for retrieval when you have to reinstall Roadwise.");
                // A null listener only closes the dialog; no preference is written.
                builder.setNeutralButton("Remind me later", null);
                builder.setNegativeButton("No", new DialogClickListener2(context, 1));
                builder.setPositiveButton("Yes",  new MultiClickListener(4, this, context));
                GpsUtils.showNonCancelableDialog(builder);
            }

        }
        else {
            // Display the empty view
            if (syncEnabled) {
                TextView emptyView = fragment.emptyView;

                // The bracketed token marks the clickable range, and its inner 16-character token
                // marks where an icon is drawn. The formatted resource must contain both tokens
                // and the sign-in text; otherwise indexOf gives -1 and setSpan throws.
                final String bracketedSignInTextView = "[ !@PLACEHOLDER1@! ]";
                final String signInText = fragment.getString(R.string.sign_in_sign_in);
                String format = fragment.getString(R.string.sign_in_to_sync_itineraries_empty_details, bracketedSignInTextView, signInText);

                // Format screen to host clickable links + clickable images.
                int phLen1 = 16;
                // phLen1 is the length of "!@PLACEHOLDER1@!", so the image span covers exactly
                // that token inside the brackets.
                int phIdx1 = TextUtils.indexOf(format, "!@PLACEHOLDER1@!");
                int bracketIdx1 = TextUtils.indexOf(format, bracketedSignInTextView);
                // indexOf returns the first occurrence, so the sign-in link lands on the first
                // place the sign-in text appears in the formatted string.
                int signInIdx = TextUtils.indexOf(format, signInText);
                SpannableString spannedFormat = new SpannableString(format);
                // LinkSpan type 2 opens the itinerary editor. Its range includes the icon, so
                // tapping the icon fires it.
                ClickableSpan signInSpan = new LinkSpan(fragment, 2);
                spannedFormat.setSpan(signInSpan, bracketIdx1, bracketIdx1 + bracketedSignInTextView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                Integer colorIntegerHomeIcon = ContextCompat.getColor(context, R.color.colorAccent);
                final int drawableMap = R.drawable.ic_map_black_24px;
                Drawable constructionDrawable = GpsUtils.getTintedDrawable(context, drawableMap, colorIntegerHomeIcon, PorterDuff.Mode.SRC_IN);
                // ImageSpan draws the drawable within its bounds, so they are set here to its
                // intrinsic size.
                constructionDrawable.setBounds(0, 0, constructionDrawable.getIntrinsicWidth(), constructionDrawable.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(constructionDrawable, ImageSpan.ALIGN_BOTTOM);
                spannedFormat.setSpan(imageSpan, phIdx1, phIdx1 + phLen1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // LinkSpan type 3 falls to the default branch and opens the eula_link URL.
                ClickableSpan signInSpan2 = new LinkSpan(fragment, 3);
                spannedFormat.setSpan(signInSpan2, signInIdx, signInIdx + signInText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                emptyView.setText(spannedFormat);
            }
            else {
                TextView emptyView = fragment.emptyView;

                final String bracketedSignInTextView = "[ !@PLACEHOLDER1@! ]";
                final String bracketedImportTextView = "[ !@PLACEHOLDER2@! ]";
                final String signInText = fragment.getString(R.string.sign_in_sign_in);
                // This variant has two bracketed tokens, one for a home icon and one for a map
                // icon, plus the sign-in text; the same must-contain rule applies.
                String format = fragment.getString(R.string.sign_in_to_sync_itineraries_empty, bracketedSignInTextView, bracketedImportTextView, signInText);

                // Format screen to host clickable links + clickable images.
                {
                    int phLen1 = 16;
                    int phIdx1 = TextUtils.indexOf(format, "!@PLACEHOLDER1@!");
                    int bracketIdx1 = TextUtils.indexOf(format, bracketedSignInTextView);
                    int phLen2 = 16;
                    int phIdx2 = TextUtils.indexOf(format, "!@PLACEHOLDER2@!");
                    int bracketIdx2 = TextUtils.indexOf(format, bracketedImportTextView);
                    int signInIdx = TextUtils.indexOf(format, signInText);

                    SpannableString spannedFormat = new SpannableString(format);
                    // LinkSpan2 takes the first bracketed range, the one that shows the home icon.
                    spannedFormat.setSpan(new LinkSpan2(fragment, context), bracketIdx1, bracketIdx1 + bracketedSignInTextView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Integer colorIntegerHomeIcon = ContextCompat.getColor(context, R.color.colorAccent);
                    final int drawableHome = R.drawable.ic_home_black_24px;
                    Drawable constructionDrawable = GpsUtils.getTintedDrawable(context, drawableHome, colorIntegerHomeIcon, PorterDuff.Mode.SRC_IN);
                    constructionDrawable.setBounds(0, 0, constructionDrawable.getIntrinsicWidth(), constructionDrawable.getIntrinsicHeight());
                    ImageSpan imageSpan1 = new ImageSpan(constructionDrawable, ImageSpan.ALIGN_BOTTOM);

                    // LinkSpan type 0 opens the itinerary editor from the range that shows the map
                    // icon.
                    ClickableSpan importHomeSpan = new LinkSpan(fragment, 0);
                    spannedFormat.setSpan(importHomeSpan, bracketIdx2, bracketIdx2 + bracketedImportTextView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Drawable colorInteger = GpsUtils.getTintedDrawable(context, R.drawable.ic_map_black_24px, ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    colorInteger.setBounds(0, 0, colorInteger.getIntrinsicWidth(), colorInteger.getIntrinsicHeight());
                    ImageSpan imageSpan2 = new ImageSpan(colorInteger, ImageSpan.ALIGN_BOTTOM);
                    // Each image span sits inside the bracket range of its link, so tapping an
                    // icon fires that link.
                    spannedFormat.setSpan(imageSpan1, phIdx1, phIdx1 + phLen1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannedFormat.setSpan(imageSpan2, phIdx2, phIdx2 + phLen2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // LinkSpan type 1 opens the eula_link URL from the sign-in text.
                    ClickableSpan signInSpan2 = new LinkSpan(fragment, 1);
                    spannedFormat.setSpan(signInSpan2, signInIdx, signInIdx + signInText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    emptyView.setText(spannedFormat);
                }
            }

            fragment.emptyView.setVisibility(View.VISIBLE);
            // A ClickableSpan only receives taps when its TextView uses LinkMovementMethod.
            fragment.emptyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        {
            final RecyclerView recyclerView = fragment.recyclerView;
            // The fragment field is nulled first, so the notified adapter finds no cursor when it
            // rebinds.
            fragment.cursor = null;
            if (recyclerView != null) {
                final RecyclerView.Adapter adapter = (PlaceListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // endregion

}
