/*
 * Robolectric tests of the app's start-up path: launching on the splash screen, syncing stations
 * into DatabaseManager and reaching StationsActivity. Each test builds its own AppHost and may
 * first seed local state (a saved station, an older database file, or no active network). Only
 * then does it call launch, so the seeded state is in place when start-up runs. The checks read
 * stored stations back through DatabaseManager or inspect the latest dialog, and the @After method
 * stops the host after every test.
 */
package com.soldelia.baseradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest {

    private AppHost host;

    @After
    public void stop() {
        // Each test assigns a fresh AppHost to host before launching, and this stops it so one
        // test's state does not carry into the next.
        host.stop();
    }

    @Test
    public void launcher_syncs_the_server_stations_and_opens_the_list() throws Exception {
        host = new AppHost();
        // launch returns the first screen, which must be the splash screen; StationsActivity only
        // shows up later, which is why the next check polls for it with a 10000 ms limit.
        assertTrue(host.launch() instanceof SplashScreenActivity);
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));

        DatabaseManager db = DatabaseManager.getInstance();
        List<String> names = new ArrayList<>();
        for (Station station : db.station_load_all()) {
            names.add(station.getName());
        }
        // station_load_all gives nid 3, 1, 2 in that order, so the list is not in nid order. The
        // lookups below show that nid 1 is the café station and nid 2 the Ñandú one.
        assertEquals(List.of("Jazz & Blues Station", "Radio Café Andino", "Ñandú FM"), names);
        // The stored logo is a path without a domain; the domain is kept apart in the
        // domain_to_use variable checked last.
        assertEquals("/sites/default/files/public/logos/nandu.webp", db.station_load(2).getLogo_webp());
        // search_text is stored in lower case, and the accent of Café is removed.
        assertEquals("radio cafe andino musica andina — noticias", db.station_load(1).getSearch_text());
        assertTrue(db.station_load(1).getImagen().startsWith("iVBOR"));
        // The sync stores three stations and nid 4 is not among them, so loading it gives null.
        assertNull(db.station_load(4));
        assertEquals("http://cdn.baseradio.example", db.variable_get("domain_to_use", ""));
    }

    @Test
    public void a_local_station_missing_from_the_answers_gets_status_0() throws Exception {
        host = new AppHost();
        // DatabaseManager is initialised before launch so that a station can be written while the
        // app has not started yet.
        DatabaseManager.init(host.app);
        // nid 99 is saved locally before the sync, so the sync finds a row that its own data does
        // not contain.
        DatabaseManager.getInstance().station_save(new Station(99, "Gone FM", "", "http://stream.baseradio.example/live/gone", "", "", 1, 0));

        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        // After the sync, the unlisted nid 99 has status 0, while a station the sync did deliver
        // keeps status 1.
        assertEquals(0, DatabaseManager.getInstance().station_load(99).getStatus());
        assertEquals(1, DatabaseManager.getInstance().station_load(1).getStatus());
    }

    @Test
    public void favourites_of_the_old_database_are_carried_over() throws Exception {
        host = new AppHost();
        // Before launch, this writes a database file named baseradio whose station table has only
        // nid and favorite columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("baseradio"), null);
        old.execSQL("CREATE TABLE station (nid INTEGER, favorite VARCHAR)");
        old.execSQL("INSERT INTO station VALUES (2, 'Y'), (3, 'N')");
        old.close();

        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        // nid 2 was Y and nid 3 was N in that old table, and both values survive into the synced
        // rows.
        assertEquals("Y", DatabaseManager.getInstance().station_load(2).getFavorite());
        assertEquals("N", DatabaseManager.getInstance().station_load(3).getFavorite());
        // Once the favourites are carried over, the old baseradio file no longer exists.
        assertFalse(host.app.getDatabasePath("baseradio").exists());
    }

    @Test
    public void without_network_the_app_asks_to_try_again_or_exit() throws Exception {
        host = new AppHost();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees no connection, and the list screen never opens; a
        // dialog appears instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        host.launch();
        // The splash screen gets 1500 ms of run time before the latest dialog is read.
        host.run(1500);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The expected message is looked up by the resource name internet_required, so the check
        // follows whatever that string says.
        assertEquals(host.app.getString(host.app.getResources().getIdentifier("internet_required", "string", host.app.getPackageName())),
                shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(host.find(StationsActivity.class));

        // Trying again with the network still absent keeps the splash screen on top and produces a
        // different dialog from the first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(host.top() instanceof SplashScreenActivity);
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
    }
}
