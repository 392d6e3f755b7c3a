/*
 * Tests the favorites screen and the editor it opens, starting from one favorite stored through
 * the geoplaces job service. Each test shares the screen built in the setup step, laid out so its
 * rows exist. One test opens the stored favorite in the editor; another saves a rename under a
 * decimal-comma locale. The others cover the sync prompt and a CSV export, wipe and re-import.
 * Work the screens enqueue is captured by the recording job-scheduler shadow and run by the test
 * through Jobs.run.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.PlaceRecord;
import app.settings.SettingsPrefs;
import app.ui2.EditFavoriteFragment;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.StartApp;

/** The favorites list, and the favorite editor as the favorites list opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class FavoritesActivityTest extends HostTest {
    /**
     * Ends with a dot: action keys append "action." and extra keys append "extra." to it.
     */
    private static final String GEOPLACES = "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.";
    /**
     * Set in the setup step before each test and used by every test and by list().
     */
    private FavoritesActivity activity;

    private static Intent work(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), GeoPlacesJobIntentService.class).setAction(GEOPLACES + "action." + action);
    }

    /**
     * Reads the fragment's field on each call, so it sees the list as the fragment holds it at
     * that moment.
     */
    private RecyclerView list() {
        return activity.listFragment.recyclerView;
    }

    @Before
    public void favoriteAndScreen() {
        GeoPlace.Builder place = new GeoPlace.Builder();
        place.label = "North Depot";
        place.address = "12 Dock Rd, Harrisburg, PA";
        place.latLon = new LatLon(40.2732, -76.8867);
        // The notes value "gate 4" is what the editor test later reads back from the notes field.
        PlaceRecord favorite = new PlaceRecord(-1L, null, 0xff2196f3, 1L, 1L, "gate 4", false, -1.0, -1.0, "");
        Jobs.run(GeoPlacesJobIntentService.class, work("insert_favorite")
                .putExtra(GEOPLACES + "extra.param_geoplace_id", -1L)
                .putExtra(GEOPLACES + "extra.param_geoplace", place.build())
                .putExtra(GEOPLACES + "extra.param_favorite", favorite));
        // setup() takes the activity through create, start and resume, so its list starts loading.
        activity = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)).setup().get();
        // waitFor gives up after 10 seconds and returns false, so a list that never loads fails
        // here instead of hanging.
        assertTrue(Jobs.waitFor(() -> list().getAdapter().getItemCount() == 1));
        // The list is measured and laid out so its first row exists for the tests' getChildAt(0).
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
    }

    @Test
    public void favoriteIsListedAndOpensInTheEditor() {
        TextView title = list().getChildAt(0).findViewById(R.id.val_title);
        assertEquals("North Depot", title.getText().toString());

        // A long click on the row starts the editor for a result; the next line takes that started
        // intent from the shadow.
        list().getChildAt(0).findViewById(R.id.val_rowLayout).performLongClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is built from exactly that intent, so it receives the same extras the list
        // screen put in.
        EditFavoriteActivity editor = Robolectric.buildActivity(EditFavoriteActivity.class, edit).setup().get();
        assertEquals(Lifecycle.State.RESUMED, editor.getLifecycle().getCurrentState());
        EditFavoriteFragment fields = editor.favoriteFragment;
        assertEquals("North Depot", fields.nameField.getText().toString());
        assertEquals("12 Dock Rd, Harrisburg, PA", fields.addressField.getText().toString());
        // The latitude text may use a decimal comma under some locales; swapping it for a dot lets
        // parseDouble read it, with a 0.0001 tolerance.
        assertEquals(40.2732, Double.parseDouble(fields.latitudeField.getText().toString().replace(',', '.')), 1e-4);
        assertEquals("gate 4", fields.notesField.getText().toString());
    }

    @Test
    public void renamedFavoriteIsSavedOnADecimalCommaDevice() {
        // The default locale is JVM-wide, so the old one is kept and restored in the finally block
        // for later tests.
        Locale device = Locale.getDefault();
        // Germany's locale writes decimals with a comma, for example 40,2732 rather than 40.2732.
        Locale.setDefault(Locale.GERMANY);
        try {
            list().getChildAt(0).findViewById(R.id.val_rowLayout).performLongClick();
            EditFavoriteActivity editor = Robolectric.buildActivity(EditFavoriteActivity.class,
                    shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
            editor.favoriteFragment.nameField.setText("South Depot");
            editor.favoriteFragment.saveFavorite();
            // No bad-coordinates toast means the comma-formatted latitude and longitude were
            // accepted on save.
            assertFalse(ShadowToast.showedToast(editor.getString(R.string.toast_bad_latlon)));
            // Runs the insert_favorite work the save enqueued, as the recording scheduler shadow
            // captured it.
            Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.insert_favorite"));
            // The editor must be finishing only after the insert work has run.
            assertTrue(editor.isFinishing());
            GeoPlace saved = shadowOf(editor).getResultIntent().getParcelableExtra(GEOPLACES + "extra.result_geoplace");
            assertEquals("South Depot", saved.title);
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void syncTheUserAgreedToStaysOn() {
        shadowOf(activity).clickMenuItem(R.id.action_sync_favorites);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted before the sync work is run.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the sync work the agreement enqueued; after it the sync setting must read as on.
        Jobs.run(GeoPlacesJobIntentService.class, StartApp.RecordingJobScheduler.take(GEOPLACES + "action.sync"));
        assertTrue(SettingsPrefs.isUseSyncFavorites(activity));

        // the sync button now offers to turn it off instead of asking again
        shadowOf(activity).clickMenuItem(R.id.action_sync_favorites);
        // The second click's dialog shows the turn-off message rather than the first prompt.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.msg_sync_disabled), message.getText().toString());
    }

    @Test
    public void csvExportThenImportBringsTheFavoriteBack() {
        shadowOf(activity).clickMenuItem(R.id.action_favorites_export2);
        Jobs.run(GeoPlacesJobIntentService.class, work("export_csv"));
        // The export shares through a wrapping intent: the inner intent is under EXTRA_INTENT and
        // must carry a stream.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // The picker answers with the file itself: reading the shared content uri back needs java.io opened to Robolectric.
        Uri csv = Uri.fromFile(new File(activity.getExternalCacheDir(), "Favorites.csv"));

        // Runs the removal work directly, then reloads the list, which must show no favorites.
        Jobs.run(GeoPlacesJobIntentService.class, work("update_remove_favorites"));
        activity.listFragment.loadWithSearch(null);
        assertTrue(Jobs.waitFor(() -> list().getAdapter().getItemCount() == 0));

        shadowOf(activity).clickMenuItem(R.id.action_favorites_import);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The import menu must ask the document picker to open a file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(csv));
        // Runs the import with the same uri the picker answered with, so the exported file is read
        // back.
        Jobs.run(GeoPlacesJobIntentService.class, work("import_csv").putExtra(GEOPLACES + "extra.param_uri", csv));
        // Only the start of the toast is compared: one favorite was imported from the file.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 imported"));
        activity.listFragment.loadWithSearch(null);
        // Reloads the list, which must hold the one favorite again.
        assertTrue(Jobs.waitFor(() -> list().getAdapter().getItemCount() == 1));
    }
}
