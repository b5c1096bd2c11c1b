/*
 * Robolectric tests of the stations list screen: its two tabs (all stations in tab 0, favourites
 * in tab 1), search, rotation, the empty-list dialog, exit and the back key. Tests reach the
 * screen through host.open_stations and read the rows a tab shows with AppHost.rows. Private
 * fields such as mMenu and dialog_delay are read by name through AppHost.get_field. One test stops
 * its host and builds another, to see how the next start reacts to state left in the database.
 */
package com.soldelia.baseradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsScreenTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Returns the names of the rows that the given tab of the screen shows, in list order.
     */
    private static List<String> names(StationsActivity stations, int tab) {
        List<String> names = new ArrayList<>();
        for (Station station : AppHost.rows(stations, tab)) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void the_tabs_list_all_and_favourite_stations_and_favourites_come_first() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        ViewPager pager = stations.findViewById(AppHost.id(stations, "pager"));
        assertEquals(List.of("Jazz & Blues Station", "Radio Café Andino", "Ñandú FM"), names(stations, 0));
        // With no favourites saved, the favourites tab is empty and the pager opens on tab 0.
        assertEquals(List.of(), names(stations, 1));
        assertEquals(0, pager.getCurrentItem());
        // Ñandú's logo is fetched from the server and kept as base64
        assertTrue(host.until(() -> !DatabaseManager.getInstance().station_load(2).getImagen().isEmpty(), 5000));

        Station cafe = DatabaseManager.getInstance().station_load(1);
        cafe.setFavorite("Y");
        DatabaseManager.getInstance().station_save(cafe);
        // The favourite is saved to the database before the host is stopped, so the next AppHost
        // starts from a database holding one favourite.
        host.stop();
        host = new AppHost();   // the next start
        stations = host.open_stations();
        pager = stations.findViewById(AppHost.id(stations, "pager"));
        // Once a favourite exists, the next start opens the pager on tab 1 and lists only that
        // station there.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of("Radio Café Andino"), names(stations, 1));
    }

    @Test
    public void search_ignores_accents_and_case_within_the_tab_and_closing_shows_all() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        Menu menu = AppHost.get_field(stations, "mMenu");
        // The SearchView is the action view of the menu_search item in the menu the activity keeps
        // in mMenu.
        SearchView search = (SearchView) menu.findItem(AppHost.id(stations, "menu_search")).getActionView();

        // Setting the query without submitting already filters the tab; CAFE matches Café because
        // both case and accents are ignored.
        search.setQuery("CAFE", false);
        assertEquals(List.of("Radio Café Andino"), names(stations, 0));
        // éxitos is not in any station name, yet Ñandú FM matches, so the search also looks at
        // text other than the name.
        search.setQuery("éxitos", false);
        assertEquals(List.of("Ñandú FM"), names(stations, 0));
        // The close button clears the search, and tab 0 lists all three stations again.
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertEquals(3, names(stations, 0).size());

        // An ACTION_SEARCH intent reaches the running StationsActivity, since the stations
        // reference taken earlier shows the filtered result.
        host.start(new Intent(Intent.ACTION_SEARCH).setClass(host.app, StationsActivity.class).putExtra(SearchManager.QUERY, "jazz"));
        assertEquals(List.of("Jazz & Blues Station"), names(stations, 0));
    }

    @Test
    public void after_a_rotation_search_and_taps_reach_the_tabs_on_screen() throws Exception {
        host = new AppHost();
        host.open_stations();
        // recreate returns the new StationsActivity instance, and every later step uses that
        // instance rather than the one open_stations gave.
        StationsActivity stations = (StationsActivity) host.recreate();
        // The test waits up to 10000 ms for the new instance's private dialog_delay field to
        // become null before it touches the menu.
        assertTrue(host.until(() -> AppHost.get_field(stations, "dialog_delay") == null, 10000));
        Menu menu = AppHost.get_field(stations, "mMenu");
        ((SearchView) menu.findItem(AppHost.id(stations, "menu_search")).getActionView()).setQuery("CAFE", false);
        assertEquals(List.of("Radio Café Andino"), names(stations, 0));
        // Taps nid 1 in the filtered tab 0; StationActivity opening shows that taps reach the tabs
        // of the recreated screen.
        host.tap(stations, 0, 1);
        assertTrue(host.until(() -> host.top() instanceof StationActivity, 2000));
    }

    @Test
    public void an_empty_list_offers_to_sync_again_or_to_exit() throws Exception {
        // with_data receives a function over the JSON text; replacing each "status": 1 with
        // "status": 0 leaves no station to list.
        host = AppHost.with_data(json -> json.replace("\"status\": 1", "\"status\": 0"));
        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        AlertDialog empty = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The list of stations is empty. Load it again?", shadowOf(empty).getMessage().toString());

        // The positive button sends the app back through SplashScreenActivity to sync again. With
        // the same data the list is still empty, so the dialog comes back.
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> host.top() instanceof SplashScreenActivity, 1000));
        assertTrue(host.until(() -> host.top() instanceof StationsActivity, 10000));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // On the second empty-list dialog, the negative button ends the process.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.ends_process(1000));
    }

    @Test
    public void exit_closes_the_other_screens_and_ends_the_process() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        // Opens nid 1 on top of the list, so exit has a second screen to close.
        host.tap(stations, 0, 1);
        assertTrue(host.until(() -> host.top() instanceof StationActivity, 2000));
        StationActivity station = (StationActivity) host.top();

        // The exit item is passed straight to onOptionsItemSelected as a RoboMenuItem carrying the
        // station_action_exit id.
        station.onOptionsItemSelected(new RoboMenuItem(AppHost.id(station, "station_action_exit")));
        assertTrue(host.ends_process(1000));
        assertTrue(station.isFinishing());
        // Besides ending the process and finishing the screen, exit leaves the service not
        // playing.
        assertFalse(host.service.isPlaying());
    }

    @Test
    public void back_moves_a_playing_app_behind_asks_while_loading_and_exits_otherwise() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        // While something plays, back on the list screen only moves the task behind instead of
        // exiting.
        host.play(stations, 1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        stations.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(stations).isTaskMovedToBack());

        View player = stations.findViewById(AppHost.id(stations, "player_button"));
        // After two clicks on the player button, the service must be preparing again.
        player.performClick();
        player.performClick();
        assertTrue(host.service.isPreparing());
        stations.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Back while the station is still preparing shows this message instead of leaving.
        assertEquals("The station is still loading.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Once the player has started, one more click stops it, and back with nothing playing or
        // loading ends the process.
        assertTrue(host.until(() -> host.service.isPlayerStarted(), 15000));
        player.performClick();
        stations.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(host.ends_process(1000));
    }
}
