/*
 * Drives the geo places content provider through its URIs as the place jobs do. A place is
 * inserted with its content values and, for a favorite, a JSON record from PlaceRecord whose notes
 * and folder are read back later. Counts after inserts and deletes show that history, favorites
 * and places read overlapping sets of the same rows. COUNT, in_bounds, folder and itinerary paths
 * are checked for what they return after inserts, renames and deletes.
 */
package com.albetia.route_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.map.util.PlaceRecord;
import app.route.GeoPlaceColumns;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoPlaceContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Done in setUp, so every test reaches the provider under this authority.
        Robolectric.setupContentProvider(GeoPlaceContentProvider.class,
                "com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static GeoPlace place(String label, double lat, double lon) {
        GeoPlace.Builder b = new GeoPlace.Builder();
        b.setLatLon(lat, lon);
        b.label = label;
        return b.build();
    }

    private static String favorite(String folder) {
        // Only the folder varies; the notes stay gate 4, which the first test reads back.
        return new PlaceRecord(-1L, "ic_star", 0xff0000, 1000L, 2000L, "gate 4", false, -1.0, -1.0, folder).toJson().toString();
    }

    // as GeoPlacesJobIntentService.insertFavorite / insertHistory do
    private long insert(Uri uri, GeoPlace place, String favorite) {
        // The returned URI ends in the new row id.
        return Long.parseLong(resolver.insert(uri, place.toContentValues(favorite)).getLastPathSegment());
    }

    private long count(Uri uri) {
        // COUNT answers one row whose first column is the number of matching places.
        try (Cursor c = resolver.query(Uri.withAppendedPath(uri, "COUNT"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void favoriteAndHistoryPlacesComeBackAsTheyWereStored() {
        GeoPlace place = GeoPlaceTest.fullPlace();
        long favoriteId = insert(GeoPlaceColumns.FAVORITES_URI, place, favorite(""));
        GeoPlace history = place("Truck wash", 40.1, -76.5);
        long historyId = insert(GeoPlaceColumns.PLACES_URI, history, null);

        // A favorite is also readable by id through the plain places URI, with rowId set to that
        // id.
        try (Cursor c = resolver.query(Uri.withAppendedPath(GeoPlaceColumns.PLACES_URI, Long.toString(favoriteId)), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            GeoPlace read = new GeoPlace.Builder(c).build();
            assertEquals(place, read);
            assertEquals(favoriteId, read.rowId);
            // The same cursor row also yields the favorite record.
            assertEquals("gate 4", PlaceRecord.fromCursor(c).notes);
        }
        try (Cursor c = resolver.query(GeoPlaceColumns.HISTORY_URI, null, "_id = ?", new String[]{Long.toString(historyId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(history, new GeoPlace.Builder(c).build());
            // A place stored without favorite data gives no PlaceRecord.
            assertNull(PlaceRecord.fromCursor(c));
        }
    }

    @Test
    public void favoritesListFoldersFirstAndCountAndFilterByBounds() {
        // a favorite added in a folder (insertFavorite), one imported with its folder (import_csv), one without
        insert(GeoPlaceColumns.FAVORITES_URI, place("North yard", 40.5, -77.5), favorite(" Yards "));
        // Inserted through PLACES_URI but with favorite data, so it still counts as a favorite;
        // Diner has none, which leaves 3.
        insert(GeoPlaceColumns.PLACES_URI, place("South yard", 39.5, -77.5), favorite("Yards"));
        insert(GeoPlaceColumns.FAVORITES_URI, place("Office", 39.5, -75.5), favorite(""));
        insert(GeoPlaceColumns.PLACES_URI, place("Diner", 40.5, -77.4), null);
        assertEquals(3, count(GeoPlaceColumns.FAVORITES_URI));

        // the folder is renamed as updateFavoriteFolder does
        ContentValues rename = new ContentValues(1);
        rename.put("_data36", "Depots");
        // Renaming Yards changes two rows, so the folder written as " Yards " was stored trimmed.
        assertEquals(2, resolver.update(GeoPlaceColumns.FAVORITES_FOLDER_URI, rename, "`_data36` = ?", new String[]{"Yards"}));
        try (Cursor c = resolver.query(GeoPlaceColumns.favoritesFoldersUri, null, null, null, "_data3 COLLATE NOCASE ASC")) {
            // Two rows: the Depots folder holding both yards, then Office, which has no folder.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Depots", c.getString(c.getColumnIndexOrThrow("_data36")));
            assertEquals("Depots", PlaceRecord.fromCursor(c).folder);
            c.moveToNext();
            assertEquals("Office", c.getString(c.getColumnIndexOrThrow("_data3")));
        }
        Uri inBounds = GeoPlaceColumns.FAVORITES_URI.buildUpon().appendPath("in_bounds").appendQueryParameter("PARAM_SOUTH", "40.0")
                .appendQueryParameter("PARAM_WEST", "-78.0").appendQueryParameter("PARAM_NORTH", "41.0").appendQueryParameter("PARAM_EAST", "-77.0").build();
        try (Cursor c = resolver.query(inBounds, null, null, null, null)) {
            // The box spans latitude 40 to 41 and longitude -78 to -77. North yard (40.5, -77.5)
            // is inside, South yard and Office are outside, and Diner is inside but not a
            // favorite.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("North yard", new GeoPlace.Builder(c).build().label);
        }
    }

    @Test
    public void deletingAHistoryItemKeepsFavorites() {
        long plain = insert(GeoPlaceColumns.PLACES_URI, place("Scale", 41.0, -80.0), null);
        insert(GeoPlaceColumns.PLACES_URI, place("Fuel", 41.1, -80.1), null);
        long starred = insert(GeoPlaceColumns.FAVORITES_URI, place("Home", 41.2, -80.2), favorite(""));
        // History counts all three, the favorite included.
        assertEquals(3, count(GeoPlaceColumns.HISTORY_URI));

        assertEquals(1, resolver.delete(Uri.withAppendedPath(GeoPlaceColumns.HISTORY_URI, Long.toString(plain)), null, null));
        // Deleting the favorite through the history URI still reports one row.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(GeoPlaceColumns.HISTORY_URI, Long.toString(starred)), null, null));

        // History keeps only Fuel, the favorite Home survives, and places holds Fuel and Home.
        assertEquals(1, count(GeoPlaceColumns.HISTORY_URI));
        assertEquals(1, count(GeoPlaceColumns.FAVORITES_URI));
        assertEquals(2, count(GeoPlaceColumns.PLACES_URI));
    }

    @Test
    public void itinerariesAreStoredOncePerLabelAndCanBeRenamedAndDeleted() {
        ContentValues values = new ContentValues();
        values.put("_data3", "Weekly run");
        values.put("_idata1", "{\"start\":{\"lat\":40.0,\"lon\":-76.0},\"destinations\":[]}");
        // A fresh copy is passed each time, keeping values unchanged for the JSON comparison
        // below.
        long id = ContentUris.parseId(resolver.insert(GeoPlaceColumns.ITINERARIES_URI, new ContentValues(values)));
        assertTrue(id > 0);
        // A second itinerary with the same label is refused with id -2.
        assertEquals(-2, ContentUris.parseId(resolver.insert(GeoPlaceColumns.ITINERARIES_URI, new ContentValues(values))));

        ContentValues rename = new ContentValues();
        rename.put("_data3", "Monday run");
        Uri item = GeoPlaceColumns.ITINERARIES_URI.buildUpon().appendPath(Long.toString(id)).build();
        // Renaming by id changes only the label; the JSON stays as inserted.
        assertEquals(1, resolver.update(item, rename, null, null));
        try (Cursor c = resolver.query(GeoPlaceColumns.ITINERARIES_URI, new String[]{"_data3", "_idata1"}, null, null, "_data3 COLLATE NOCASE ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals("Monday run", c.getString(0));
            assertEquals(values.getAsString("_idata1"), c.getString(1));
        }
        assertEquals(1, resolver.delete(item, null, null));
    }
}
