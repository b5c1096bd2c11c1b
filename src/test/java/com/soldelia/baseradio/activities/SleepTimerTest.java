/*
 * Drives the sleep timer screen, opened from the stations or station screen with a station
 * playing. It checks the countdown held in AudioPlayerService's sleep_app field, the summary text,
 * the saved preferences and the screens' reaction when the player stops. Preferences are clicked
 * by key through the screen's ListView, and minutes are picked on the latest dialog by their index
 * in the sleep_timer_values array. Every click is followed by a short run so the app can handle
 * it, and the @After method stops the host that each test creates.
 */
package com.soldelia.baseradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.playback.AudioPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    // A station playing, and the sleep timer opened from the stations screen's menu.
    private SleepTimerActivity open_timer() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        // play ends with a back press, so the menu used next belongs to the stations screen again.
        host.play(stations, 1);
        stations.onOptionsItemSelected(new RoboMenuItem(AppHost.id(stations, "action_sleep_timer")));
        assertTrue(host.until(() -> host.top() instanceof SleepTimerActivity, 1000));
        return (SleepTimerActivity) host.top();
    }

    /**
     * The adapter's items are the Preference objects, so the row is found by key and clicked as a
     * tap would. A key that is not listed throws.
     */
    private void click(SleepTimerActivity timer, String key) {
        ListView list = timer.getListView();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (key.equals(((Preference) list.getAdapter().getItem(row)).getKey())) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                host.run(50);
                return;
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }

    // Switches the timer on if asked, then picks the minutes from the list.
    private void choose(SleepTimerActivity timer, boolean switch_on, String minutes) {
        if (switch_on) {
            click(timer, "pref_sleep_timer_status");
        }
        click(timer, "pref_sleep_timer_value");
        String[] values = timer.getResources().getStringArray(timer.getResources().getIdentifier("sleep_timer_values", "array", timer.getPackageName()));
        // The index of the minutes in sleep_timer_values selects the matching item of the dialog
        // that the value preference opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(values).indexOf(minutes));
        host.run(100);
    }

    private String summary(SleepTimerActivity timer) {
        // The status preference's summary is where the screen shows the time left or the
        // switched-off text.
        return timer.findPreference("pref_sleep_timer_status").getSummary().toString();
    }

    @Test
    public void the_countdown_stops_the_station_and_every_screen_hears_it() throws Exception {
        host = new AppHost();
        StationsActivity stations = host.open_stations();
        host.tap(stations, 0, 1);
        assertTrue(host.until(host.service::isPlayerStarted, 15000));
        StationActivity station = (StationActivity) host.top();
        station.onOptionsItemSelected(new RoboMenuItem(AppHost.id(station, "action_sleep_timer")));
        assertTrue(host.until(() -> host.top() instanceof SleepTimerActivity, 1000));
        SleepTimerActivity timer = (SleepTimerActivity) host.top();
        // Walks three parents up from the preference list to the layout whose first child must be
        // the Toolbar.
        assertTrue(((android.view.ViewGroup) timer.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0) instanceof Toolbar);
        choose(timer, true, "1");
        assertEquals("The player will stop in 1 minute.", summary(timer));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Choosing 1 minute leads to 60 being stored as the remainder once the service's countdown
        // runs, hence the polling.
        assertTrue(host.until(() -> prefs.getInt("pref_sleep_timer_remainder", 0) == 60, 2000));

        AudioPlayerService.ThreadSleepApp countdown = AppHost.get_field(host.service, "sleep_app");
        AppHost.set_field(countdown, "remainder", 2);   // the last seconds of the minute
        // With the remainder set to 2, the player has to stop within the 5 seconds polled here.
        assertTrue(host.until(() -> !host.service.isPlaying(), 5000));
        host.run(100);
        // The stop is reported by a toast, switches the stored status and the switch off, and
        // turns the stations screen's player button back to the play icon.
        assertEquals("The sleep timer stopped the player.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pref_sleep_timer_status", true));
        assertFalse(((android.preference.SwitchPreference) timer.findPreference("pref_sleep_timer_status")).isChecked());
        assertEquals(stations.getString(stations.getResources().getIdentifier("fa_icon_play", "string", stations.getPackageName())),
                ((TextView) stations.findViewById(AppHost.id(stations, "player_button"))).getText().toString());

        // back on the station's screen, one tap plays it again
        timer.onBackPressed();
        assertTrue(host.until(() -> host.top() == station, 1000));
        // btnAction on the station screen has to start the same player again.
        station.findViewById(AppHost.id(station, "btnAction")).performClick();
        assertTrue(host.until(host.service::isPlayerStarted, 15000));
    }

    @Test
    public void the_same_minutes_ask_to_keep_or_restart_and_switching_off_cancels() throws Exception {
        SleepTimerActivity timer = open_timer();
        choose(timer, true, "15");
        // The first choice leaves the service holding a countdown that is running.
        assertTrue(AppHost.<AudioPlayerService.ThreadSleepApp>get_field(host.service, "sleep_app").isExecute());
        choose(timer, false, "15");
        // Choosing the same 15 again brings the already-set dialog; after its negative button the
        // toast still reports 15 minutes.
        assertEquals("The timer is already set to that time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertEquals("The player will stop in 15 minutes.", ShadowToast.getTextOfLatestToast());

        // Clicking the switch again turns the timer off: the service drops sleep_app, the summary
        // goes back to the off text, and the station keeps playing.
        click(timer, "pref_sleep_timer_status");
        host.run(1200);
        assertNull(AppHost.get_field(host.service, "sleep_app"));
        assertEquals("Switch on to stop the player after a while", summary(timer));
        assertTrue(host.service.isPlaying());
    }

    @Test
    public void the_time_left_reads_in_minutes_and_hours() throws Exception {
        SleepTimerActivity timer = open_timer();
        choose(timer, true, "120");
        assertEquals("The player will stop in 2 hours.", summary(timer));
        // Each pair holds the minutes left as sent and the summary expected: 90 reads as 1 hour 30
        // minutes, 59 as 1 hour and 1 as 1 minute.
        for (String[] left : new String[][] {{"90", "The player will stop in 1 hour 30 minutes."},
                {"59", "The player will stop in 1 hour."}, {"1", "The player will stop in 1 minute."}}) {
            // The service's own broadcast action and message are used, with the minutes as a
            // string extra, so the timer screen handles it as a countdown update.
            Intent update = new Intent(AudioPlayerService.BROADCAST_SENDER).putExtra("message", "update_remainder_sleep").putExtra("extra", left[0]);
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(update);
            host.run(50);
            assertEquals(left[1], summary(timer));
        }
    }
}
