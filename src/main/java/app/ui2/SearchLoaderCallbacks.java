/*
 * Loader callbacks for the favorites screen. They build a query over favorite folders or, when a
 * folder name is given, over the favorites in that folder, optionally narrowed by a search phrase
 * matched against two text columns. When the cursor arrives, it is stored on the fragment, the
 * list adapter is refreshed, and the folder header and empty-state text are updated. When there is
 * no data, the empty state offers an auto-sync reminder dialog or tappable icon text.
 * onLoaderReset drops the cursor again so the list stops using it.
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
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.route.GeoPlaceColumns;
import app.settings.SettingsPrefs;
import app.map.util.GpsUtils;

public final class SearchLoaderCallbacks implements LoaderCallbacks {

    public SearchLoaderCallbacks(FavoritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The fragment must be attached here, because requireContext throws otherwise.
        Context context = fragment.requireContext();
        String searchPhrase = null;
        String[] selectionArgs = null;
        String selection = null;
        if (null != args) {
            searchPhrase = args.getString("search_phrase");
            if (searchPhrase != null && !TextUtils.isEmpty(searchPhrase)) {
                // A one-character phrase only matches _data3, at the start of the text or at the
                // start of any word after a space, for example "a%" and "% a%".
                if (searchPhrase.length() == 1) {
                    selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?)";
                    selectionArgs = new String[]{
                            searchPhrase + '%',
                            "% " + searchPhrase + '%'};
                } else {
                    // Longer phrases are split on runs of whitespace, so "big truck" becomes
                    // ["big", "truck"].
                    final String[] phrases = searchPhrase.split("\\s+");
                    if (phrases.length > 1) {
                        // The capacity of two arguments per word plus two covers the four
                        // arguments of the first kept word and the two of each later word.
                        final List<String> args1 = new ArrayList<>(phrases.length * 2 + 2);
                        StringBuilder sb = null;
                        for (String phrase : phrases) {
                            // Words of a single character are skipped in multi-word searches, so
                            // "a truck" searches only for "truck".
                            if (phrase.length() > 1) {
                                // The first kept word matches both columns at the text start or at
                                // a word start, which adds four arguments; each later word adds
                                // only two word-start matches. For "big truck stop", the arguments
                                // are big%, % big%, big%, % big%, then % truck% twice and % stop%
                                // twice.
                                if (null == sb) {
                                    sb = new StringBuilder("(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)");
                                    final String b1 = phrase + '%';
                                    final String b2 = "% " + phrase + '%';
                                    args1.add(b1);
                                    args1.add(b2);
                                    args1.add(b1);
                                    args1.add(b2);
                                } else {
                                    sb.append(" OR (`_data3` LIKE ?) OR (`_data4` LIKE ?)");
                                    final String b = "% " + phrase + '%';
                                    args1.add(b);
                                    args1.add(b);
                                }
                            }
                        }
                        if (null != sb) {
                            selection = sb.toString();
                            selectionArgs = args1.toArray(new String[0]);
                        } else {
                            selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
                            selectionArgs = new String[]{
                                    searchPhrase + '%',
                                    "% " + searchPhrase + '%',
                                    searchPhrase + '%',
                                    "% " + searchPhrase + '%'};
                        }
                    } else {
                        selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
                        selectionArgs = new String[]{
                                searchPhrase + '%',
                                "% " + searchPhrase + '%',
                                searchPhrase + '%',
                                "% " + searchPhrase + '%'};
                    }
                }
            }
            String folderName = args.getString("in_folder");
            // A folder name switches the query to the favorites inside that folder, with the
            // folder test combined with the search condition by AND.
            if (null != folderName && !TextUtils.isEmpty(folderName)) {
                if (null == selection) {
                    selection = "`_data36` = ?";
                    selectionArgs = new String[]{folderName};
                } else {
                    selection = "(`_data36` = ?) AND (" + selection + ')';
                    // The folder argument is put first because its ? comes first in the combined
                    // selection, and the arguments bind in the order of the placeholders.
                    selectionArgs = ArrayUtils.concat(new String[][]{{folderName}, selectionArgs});
                }
                return new CursorLoader(context, GeoPlaceColumns.favoritesUri, null, selection, selectionArgs,
                        "_data3 COLLATE NOCASE ASC");
            }
        }
        // Without a folder, the folder list is queried, with a null selection when there is no
        // search phrase; both queries sort by _data3 ignoring case.
        return new CursorLoader(context, GeoPlaceColumns.favoritesFoldersUri, null, selection, selectionArgs,
                "_data3 COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        final Context context = fragment.requireContext();
        // The cursor is stored on the fragment before anything else, so the adapter refreshed
        // below reads the new data.
        fragment.cursor = cursor;
        // An empty result while inside a folder leaves the folder view through clearFolder and
        // skips the remaining UI updates.
        if (null != cursor && cursor.getCount() == 0 && null != fragment.folderName) {
            fragment.clearFolder();
            return;
        }
        if (null != fragment.recyclerView) {
            PlaceAdapter adapter = (PlaceAdapter) fragment.recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
        // The header shows the highlighted folder name only while inside a folder that has rows;
        // otherwise it is hidden and emptied.
        if (null != fragment.folderView && null != fragment.headerView) {
            if (null != fragment.cursor && fragment.cursor.getCount() > 0) {
                if (null != fragment.folderName) {
                    fragment.headerView.setText(GpsUtils.highlightText(fragment.folderName,
                            fragment.folderName, fragment.boldSpan, fragment.italicSpan, fragment.largeSpan));
                    fragment.folderView.setVisibility(View.VISIBLE);
                } else {
                    fragment.folderView.setVisibility(View.GONE);
                    fragment.headerView.setText(null);
                }
            } else {
                fragment.folderView.setVisibility(View.GONE);
                fragment.headerView.setText(null);
            }
        }
        if (null != fragment.emptyView) {
            // Check autosync
            final boolean autoSync = SettingsPrefs.isUseSyncFavorites(context);
            final boolean hasData = null != fragment.cursor && fragment.cursor.getCount() != 0;
            // This reads element 0 of the fragment's searchPhrase array, so that array must have
            // at least one element.
            final String[] phrases = fragment.searchPhrase;
            if (hasData) {
                fragment.emptyView.setVisibility(View.GONE);
                fragment.emptyView.setText(null);
                // The auto-sync reminder is only offered when sync is off, the user has not chosen
                // not to be reminded, no search is active and useTwoPane is still false.
                if (autoSync) // If auto sync is enabled clear the "don't remind" flag
                    GpsUtils.getAppPreferences(context).edit().remove("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES").apply();
                else if (!autoSync && !GpsUtils.getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES", false)
                        && !fragment.useTwoPane && (null == phrases[0] || phrases[0].isEmpty())) {
                    // useTwoPane is set before the dialog is shown, which stops further loads in
                    // this fragment from showing the reminder again.
                    fragment.useTwoPane = true;
                    String message = "Your favorites are not backed up with Auto-sync.\nThey will be lost if your device"
                            + " ever gets damaged.\nEnabling Auto-Sync will automatically save your favorites for retrieval"
                            + " when you need to reinstall SmartTruckRoute.";
                    DialogClickListener2 clickListener = new DialogClickListener2(context, 0);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Enable Auto-sync?");
                    builder.setMessage(message);
                    builder.setNeutralButton("Remind me later", null);
                    builder.setNegativeButton("No", clickListener);
                    builder.setPositiveButton("Yes", new DialogActionListener2(this, 3)); // Enable auto-sync
                    // The reminder cannot be cancelled, so it only closes through its buttons;
                    // "Remind me later" has no listener and only closes it.
                    GpsUtils.showNonCancelableDialog(builder);
                }
            } else {
                // With no rows, an active search shows "No results"; otherwise the text depends on
                // whether auto-sync is on.
                if (null != phrases[0] && !phrases[0].isEmpty()) {
                    // Nothing found
                    fragment.emptyView.setText("No results");
                    fragment.emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
                } else if (autoSync) {
                    // The placeholder is replaced by an icon, the link text gets a clickable span
                    TextView emptyView = fragment.emptyView;
                    String linkText = fragment.getString(2132018998);
                    // The placeholder is formatted into the text and then covered by an icon; it
                    // is 16 characters long, which is why the image span runs from iconStart to
                    // iconStart + 16.
                    String text = fragment.getString(2132018999, "!@PLACEHOLDER1@!", linkText);
                    int iconStart = TextUtils.indexOf(text, "!@PLACEHOLDER1@!");
                    int linkStart = TextUtils.indexOf(text, linkText);
                    SpannableString spannable = new SpannableString(text);
                    Integer color = ContextCompat.getColor(context, 2131099761);
                    Drawable drawable = GpsUtils.getTintedDrawable(context, 2131231455, color, PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), iconStart, iconStart + 16,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // ClickableLinkSpan with code 0 makes the link text tappable in the
                    // auto-sync-on message.
                    spannable.setSpan(new ClickableLinkSpan(fragment, 0), linkStart, linkText.length() + linkStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    emptyView.setText(spannable);
                    fragment.emptyView.setGravity(Gravity.CENTER);
                } else {
                    // Both placeholders are replaced by icons, the bracketed one and the link text get clickable spans
                    TextView emptyView = fragment.emptyView;
                    String linkText = fragment.getString(2132018998);
                    // Here the first placeholder is wrapped as "[ !@PLACEHOLDER1@! ]", which is 20
                    // characters, so the clickable span with code 1 covers the brackets and the
                    // icon together.
                    String text = fragment.getString(2132018997, "[ !@PLACEHOLDER1@! ]", "!@PLACEHOLDER2@!", linkText);
                    int iconStart = TextUtils.indexOf(text, "!@PLACEHOLDER1@!");
                    int bracketStart = TextUtils.indexOf(text, "[ !@PLACEHOLDER1@! ]");
                    int iconStart2 = TextUtils.indexOf(text, "!@PLACEHOLDER2@!");
                    int linkStart = TextUtils.indexOf(text, linkText);
                    SpannableString spannable = new SpannableString(text);
                    spannable.setSpan(new ClickableLinkSpan(fragment, 1), bracketStart, 20 + bracketStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Integer color = ContextCompat.getColor(context, 2131099696);
                    PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
                    Drawable drawable = GpsUtils.getTintedDrawable(context, 2131231433, color, mode);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    Drawable drawable2 = GpsUtils.getTintedDrawable(context, 2131231455,
                            ContextCompat.getColor(context, 2131099761), mode);
                    drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
                    ImageSpan span2 = new ImageSpan(drawable2, ImageSpan.ALIGN_BOTTOM);
                    // Both icons replace their 16-character placeholders, each tinted with its own
                    // color resource.
                    spannable.setSpan(span, iconStart, iconStart + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(span2, iconStart2, iconStart2 + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // ClickableLinkSpan with code 2 makes the link text tappable in the
                    // auto-sync-off message.
                    spannable.setSpan(new ClickableLinkSpan(fragment, 2), linkStart, linkText.length() + linkStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    emptyView.setText(spannable);
                    fragment.emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                fragment.emptyView.setVisibility(View.VISIBLE);
                // LinkMovementMethod is needed for clickable spans in a TextView to receive taps.
                fragment.emptyView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The cursor reference is dropped first, because a reset loader's cursor must no longer be
        // used, and the adapter is then refreshed from the cleared state.
        fragment.cursor = null;
        if (null != fragment.recyclerView) {
            PlaceAdapter adapter = (PlaceAdapter) fragment.recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    public final FavoritesFragment fragment;
}
