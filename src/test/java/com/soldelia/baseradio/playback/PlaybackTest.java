/*
 * Robolectric tests of playback and the station screen: streams started and stopped from both
 * screens, the notification and audio focus, failure reports, favourites, the details popup, and
 * the song-on-air link to the in-app browser. Each test opens the stations list, then a
 * StationActivity through open_station, and returns with back, which also waits out the 2000 ms
 * the list needs before it takes another tap. Results are read from views on both screens, from
 * DatabaseManager and from the reports host.server holds. The shadows of toasts, dialogs,
 * notifications and WebViews are checked as well.
 */
package com.soldelia.baseradio.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Finds the view by its id name through AppHost.id and returns its text; the view must be a
     * TextView, or the cast throws.
     */
    static String text(Activity activity, String view) {
        return ((TextView) activity.findViewById(AppHost.id(activity, view))).getText().toString();
    }

    /**
     * Looks up a string resource by name at run time; getIdentifier gives 0 for an unknown name,
     * and getString then throws.
     */
    static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /**
     * Taps nid in tab 0 and fails the test unless a StationActivity is on top within 2000 ms.
     */
    private StationActivity open_station(StationsActivity stations, int nid) {
        host.tap(stations, 0, nid);
        assertTrue(host.until(() -> host.top() instanceof StationActivity, 2000));
        return (StationActivity) host.top();
    }

    // Back to the stations screen, where taps less than 2 s apart are ignored.
    private void back() {
        host.top().onBackPressed();
        host.run(2000);
    }

    @Test
    public void play_and_stop_drive_both_screens_the_notification_and_audio_focus() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        host.service.playAudio((Station) null);   // a play with no station comes first
        StationActivity station = open_station(stations, 1);
        assertTrue(host.until(() -> host.service.isPlayerStarted(), 15000));
        host.run(200);
        // The button labels are the fa_icon_stop and fa_icon_play strings; btnAction shows stop
        // while playing and play once stopped.
        String stop = string(station, "fa_icon_stop"), play = string(station, "fa_icon_play");
        assertEquals(stop, text(station, "btnAction"));
        assertEquals(View.INVISIBLE, station.findViewById(AppHost.id(station, "loading_station")).getVisibility());
        assertEquals("Radio Café Andino", text(stations, "play_station_name"));
        assertEquals(stop, text(stations, "player_button"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Radio Café Andino", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // A started stream is reported to the server as good, together with its nid, name, stream
        // URL and app name.
        assertTrue(host.server.reports().contains("good nid=1 name=Radio Café Andino url=http://stream.baseradio.example/live/andino app=BaseRadio"));

        // Clicking btnAction while playing stops playback, and player_button on the list screen
        // switches to the play label as well.
        station.findViewById(AppHost.id(station, "btnAction")).performClick();
        host.run(200);
        assertFalse(host.service.isPlaying());
        assertEquals(play, text(station, "btnAction"));
        assertEquals(play, text(stations, "player_button"));
        station.findViewById(AppHost.id(station, "btnAction")).performClick();
        assertTrue(host.until(() -> host.service.isPlayerStarted(), 15000));

        back();
        // Tapping the station that is already playing opens StationActivity with the same_station
        // extra set to true.
        host.tap(stations, 0, 1);
        assertTrue(host.until(() -> host.top() instanceof StationActivity, 2000));
        assertTrue(host.top().getIntent().getBooleanExtra("same_station", false));
        back();

        // The list screen's player_button stops and restarts the current station without opening
        // its screen.
        stations.findViewById(AppHost.id(stations, "player_button")).performClick();
        assertFalse(host.service.isPlaying());
        stations.findViewById(AppHost.id(stations, "player_button")).performClick();
        assertTrue(host.until(() -> host.service.isPlayerStarted(), 15000));

        // A transient loss of audio focus stops playback, and regaining focus starts the player
        // again.
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.service.isPlaying());
        host.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.until(() -> host.service.isPlayerStarted(), 15000));
    }

    @Test
    public void a_station_that_fails_twice_asks_to_be_reported_and_the_server_gets_the_report() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        StationActivity station = open_station(stations, 3);
        // The stream of nid 3 does not play: a could_not_be_reproduced toast appears and nothing
        // plays. The stored station then gets a last_check above 0.
        assertTrue(host.until(() -> string(station, "could_not_be_reproduced").equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(host.service.isPlaying());
        assertTrue(host.until(() -> DatabaseManager.getInstance().station_load(3).getLast_check() > 0, 3000));

        // A second attempt with btnAction fails as well and raises a dialog asking whether to
        // report the station.
        station.findViewById(AppHost.id(station, "btnAction")).performClick();
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && string(station, "could_not_be_reproduced_report").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000));
        // Accepting sends the report: a notify_sent toast appears and the server holds a bad entry
        // with the nid, name and stream URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> string(station, "notify_sent").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(host.server.reports().contains("bad nid=3 name=Jazz & Blues Station url=http://stream.baseradio.example/live/offline app=BaseRadio"));
    }

    @Test
    public void a_favourite_is_saved_coloured_and_listed_in_the_favourites_tab() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        StationActivity station = open_station(stations, 2);
        // Waits up to 2000 ms until the service's station is nid 2, before the list screen's heart
        // is compared.
        assertTrue(host.until(() -> host.service.getStation().getNid() == 2, 2000));
        TextView heart = stations.findViewById(AppHost.id(stations, "favorite_station"));
        // The selected colour is looked up by resource name so that it can be compared with the
        // heart's text colour.
        int selected = stations.getResources().getColor(stations.getResources().getIdentifier("btnSelectedColor", "color", stations.getPackageName()));

        // Marking a favourite saves Y, switches btnFavorites to the typeface held in
        // typefaceFA5Solid and gives the list screen's heart the selected colour.
        station.findViewById(AppHost.id(station, "btnFavorites")).performClick();
        host.run(100);
        assertEquals("Y", DatabaseManager.getInstance().station_load(2).getFavorite());
        assertSame(AppHost.get_field(station, "typefaceFA5Solid"), ((TextView) station.findViewById(AppHost.id(station, "btnFavorites"))).getTypeface());
        assertEquals(selected, heart.getCurrentTextColor());
        back();
        ((ViewPager) stations.findViewById(AppHost.id(stations, "pager"))).setCurrentItem(1);
        assertEquals("Ñandú FM", AppHost.rows(stations, 1).get(0).getName());

        // The heart on the list screen undoes the favourite: N is saved, the colour changes and
        // the favourites tab empties.
        heart.performClick();
        assertEquals("N", DatabaseManager.getInstance().station_load(2).getFavorite());
        assertNotEquals(selected, heart.getCurrentTextColor());
        assertEquals(0, AppHost.rows(stations, 1).size());
    }

    @Test
    public void details_hide_their_empty_parts_and_open_website_and_facebook() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        StationActivity jazz = open_station(stations, 3);
        host.run(700);
        jazz.findViewById(AppHost.id(jazz, "btnMore")).performClick();
        host.run(100);
        View popup = AppHost.get_field(jazz, "popupView");
        assertTrue(popup.isAttachedToWindow());
        assertEquals("101.1 FM", ((TextView) popup.findViewById(AppHost.id(jazz, "txtFrequency"))).getText().toString());
        // In the jazz station's popup, the long description and both link containers are GONE,
        // while the frequency container is visible.
        for (String part : new String[] {"txtLongDescription", "containerWebSite", "containerFacebook"}) {
            assertEquals(part, View.GONE, popup.findViewById(AppHost.id(jazz, part)).getVisibility());
        }
        assertEquals(View.VISIBLE, popup.findViewById(AppHost.id(jazz, "containerFrequency")).getVisibility());
        // btnClose detaches the popup view from the window.
        popup.findViewById(AppHost.id(jazz, "btnClose")).performClick();
        host.run(100);
        assertFalse(popup.isAttachedToWindow());
        back();

        StationActivity cafe = open_station(stations, 1);
        host.run(700);
        cafe.findViewById(AppHost.id(cafe, "btnMore")).performClick();
        popup = AppHost.get_field(cafe, "popupView");
        // Each click records a VIEW intent with its URL in host.opened_outside, in click order.
        popup.findViewById(AppHost.id(cafe, "btnWebSite")).performClick();
        popup.findViewById(AppHost.id(cafe, "txtFacebook")).performClick();
        host.run(100);
        assertEquals(List.of("android.intent.action.VIEW http://www.radiocafe.example",
                "android.intent.action.VIEW https://facebook.com/radiocafe.example"), host.opened_outside);
        back();

        StationActivity nandu = open_station(stations, 2);
        host.run(700);
        // For Ñandú, btnMore itself is GONE, so its popup cannot be opened.
        assertEquals(View.GONE, nandu.findViewById(AppHost.id(nandu, "btnMore")).getVisibility());
    }

    @Test
    public void the_song_on_air_shows_on_both_screens_and_opens_its_search() throws Exception {
        // The title holds &, $ and # so the search URL shows how they are encoded. Worked example:
        // & becomes %26, $ becomes %24, # becomes %23 and each space becomes +.
        String song = "Shakira & Bizarrap - $1 #53";
        // with_data swaps the usual song title in the served data for this one.
        host = AppHost.with_data(data -> data.replace("Shakira - Antología", song));
        StationsActivity stations = host.open_stations();
        StationActivity station = open_station(stations, 2);
        assertTrue(host.until(() -> song.equals(text(stations, "song_name")) && song.equals(text(station, "textSongName")), 15000));
        assertEquals(View.VISIBLE, station.findViewById(AppHost.id(station, "textSongName")).getVisibility());
        assertNotEquals("0", DatabaseManager.getInstance().variable_get("last_relay", "0"));   // the relay played first

        station.findViewById(AppHost.id(station, "textSongName")).performClick();
        assertTrue(host.until(() -> host.top() instanceof BrowserActivity, 2000));
        BrowserActivity browser = (BrowserActivity) host.top();
        WebView web = browser.findViewById(AppHost.id(browser, "webView1"));
        String page = "http://api.baseradio.example/search?q=Shakira+%26+Bizarrap+-+%241+%2353&nota=1&";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // A host lookup error makes the browser load the asset page Page_Not_found.html and show a
        // dialog whose positive button reloads the search page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        assertEquals("file:///android_asset/Page_Not_found.html", shadowOf(web).getLastLoadedUrl());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // When a page starts, the progress dialog held in the private dialog field shows.
        // close_browser then returns to the station screen and dismisses it.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        ProgressDialog loading = AppHost.get_field(browser, "dialog");
        assertTrue(loading.isShowing());
        browser.onOptionsItemSelected(new RoboMenuItem(AppHost.id(browser, "close_browser")));
        assertTrue(host.until(() -> host.top() == station, 1000));
        assertFalse(loading.isShowing());

        // back on the page that the search redirected to, with no history behind it
        station.findViewById(AppHost.id(station, "textSongName")).performClick();
        assertTrue(host.until(() -> host.top() instanceof BrowserActivity, 2000));
        WebView redirected = host.top().findViewById(AppHost.id(station, "webView1"));
        // The WebView has a history entry but canGoBack is false, so back closes the browser
        // instead of going back inside it.
        shadowOf(redirected).pushEntryToHistory("http://api.baseradio.example/search/results");
        shadowOf(redirected).setCanGoBack(false);
        host.top().onBackPressed();
        assertTrue(host.until(() -> host.top() == station, 1000));
    }
}
