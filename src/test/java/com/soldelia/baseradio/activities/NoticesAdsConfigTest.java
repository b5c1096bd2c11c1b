/*
 * Checks the start-up notices, the ad consent flow, the interstitial rules and remote config
 * against server data that most tests edit through AppHost.with_data. A notice counts when it is a
 * plain AlertDialog still showing. Ad personalisation is read from the npa extra that each
 * recorded AdRequest carries for AdMobAdapter, so the tests that count ads clear the static
 * AdRequest.loaded list before launching. The @After method stops whatever host the test set, so
 * each test assigns host first.
 */
package com.soldelia.baseradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.soldelia.baseradio.AppHost;
import com.soldelia.baseradio.adapters.StationsViewPagerAdapter;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NoticesAdsConfigTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * getIdentifier returns 0 for an unknown name, which then matches no menu item or view.
     */
    private int id(String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    /**
     * Only the exact class AlertDialog is kept, so dialogs of any subclass are left out.
     */
    private static List<AlertDialog> notices() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class && d.isShowing())
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    /**
     * Gives null both when no AdMob extras were added and when they hold no npa key; a
     * non-personalised request carries "1".
     */
    private static String npa(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /**
     * One entry per recorded request, so comparing the list checks the count and each request's
     * npa at once.
     */
    private static List<String> npa_of_loaded_ads() {
        return AdRequest.loaded.stream().map(NoticesAdsConfigTest::npa).collect(Collectors.toList());
    }

    @Test
    public void outside_the_eea_each_notice_shows_see_more_opens_it_and_no_consent_is_asked() throws Exception {
        // The edited data puts one more notice ahead of the existing one, so two dialogs are
        // expected, with the new one first.
        host = AppHost.with_data(data -> data.replace("\"notices\": [", "\"notices\": [{\"notice\": \"Quiz night\", \"link\": \"http://www.baseradio.example/quiz\"},"));
        AdRequest.loaded.clear();
        host.launch();
        assertTrue(host.until(() -> notices().size() == 2, 15000));
        StationsActivity activity = host.find(StationsActivity.class);
        assertEquals("Quiz night", shadowOf(notices().get(0)).getMessage().toString());
        assertEquals("Welcome to BaseRadio: new stations every week.", shadowOf(notices().get(1)).getMessage().toString());

        // The positive button sends a VIEW intent for the notice's link, aimed outside the app;
        // AppHost records it in opened_outside instead of starting it.
        notices().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(List.of("android.intent.action.VIEW http://www.baseradio.example/quiz"), host.opened_outside);

        // Outside the EEA no consent form is kept, and the menu's consent item is hidden a little
        // after start-up, hence the polling.
        assertNull(AppHost.get_field(activity, "consentForm"));
        MenuItem consent = ((Menu) AppHost.get_field(activity, "mMenu")).findItem(id("action_consent"));
        assertTrue(host.until(() -> !consent.isVisible(), 4000));
        // banner, its native fall-back and the interstitial, none asking for non-personalised ads
        assertEquals(Collections.nCopies(3, null), npa_of_loaded_ads());
    }

    @Test
    public void in_the_eea_the_consent_form_comes_first_and_ads_are_non_personalised_without_consent() throws Exception {
        host = AppHost.with_data(data -> data.replace("\"in_eea\": false", "\"in_eea\": true"));
        AdRequest.loaded.clear();
        host.launch();
        // With in_eea true only the regular notice shows, and the consent form is already held by
        // the activity.
        assertTrue(host.until(() -> notices().size() == 1, 15000));
        StationsActivity activity = host.find(StationsActivity.class);
        assertNotNull(AppHost.get_field(activity, "consentForm"));
        notices().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The consent status decides the extras of getAdRequest: PERSONALIZED gives a request
        // without npa, and NON_PERSONALIZED gives one with npa "1".
        AdManager ads = AdManager.getInstance();
        ads.setUserConsentStatus(ConsentStatus.PERSONALIZED);
        assertNull(npa(ads.getAdRequest()));
        ads.setUserConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", npa(ads.getAdRequest()));

        // the consent form from the menu: the stand-in closes it with the status unknown, which the app keeps
        ads.setUserConsentStatus(ConsentStatus.PERSONALIZED);
        Menu menu = AppHost.get_field(activity, "mMenu");
        // Selecting the consent item must be handled (true). The three seconds let the form open
        // and close, after which the status reads UNKNOWN instead of the PERSONALIZED set above,
        // and the item stays visible.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id("action_consent"))));
        host.run(3000);
        assertEquals(ConsentStatus.UNKNOWN, ads.getUserConsentStatus());
        assertTrue(menu.findItem(id("action_consent")).isVisible());
        AbsListView rows = ((StationsViewPagerAdapter) ((ViewPager) activity.findViewById(id("pager"))).getAdapter())
                .getItem(0).getView().findViewById(id("listview_stations"));
        // Clicks position 1 of the first tab without a row view; within 1.5 seconds the station
        // screen must be on top.
        rows.performItemClick(null, 1, 0);
        host.run(1500);
        assertTrue(host.top() instanceof StationActivity);
        // the list's banner, native and interstitial, then the station screen's native and banner
        assertEquals(Collections.nCopies(5, "1"), npa_of_loaded_ads());
    }

    @Test
    public void a_failed_region_lookup_counts_as_in_the_eea() throws Exception {
        host = AppHost.with_data(data -> data.replace("\"in_eea\": false", "\"in_eea\": null"));   // the server fails to answer
        AdRequest.loaded.clear();
        host.launch();
        assertTrue(host.until(() -> notices().size() == 1, 15000));
        // The app treats the failed lookup like the EEA: it keeps a consent form, and all three
        // start-up ads ask for npa "1".
        assertNotNull(AppHost.get_field(host.find(StationsActivity.class), "consentForm"));
        assertEquals(Collections.nCopies(3, "1"), npa_of_loaded_ads());
    }

    @Test
    public void the_interstitial_loads_by_the_stored_frequency_and_quantity() throws Exception {
        // Sets the rules straight in the database and starts StationsActivity directly for each
        // case, without the launcher or notices.
        host = new AppHost();
        DatabaseManager.init(host.app);
        DatabaseManager db = DatabaseManager.getInstance();
        db.variable_set("interstitial_frequency", "60");
        db.variable_set("interstitial_quantity", "2");
        long now = System.currentTimeMillis() / 1000;
        // seconds since the last interstitial, interstitials shown since, whether one loads, the count after
        Object[][] cases = {{120, "5", true, "0"}, {10, "1", true, "1"}, {10, "2", false, "2"}};
        for (Object[] c : cases) {
            db.variable_set("last_interstitial", String.valueOf(now - (int) c[0]));
            db.variable_set("interstitial_count", (String) c[1]);
            StationsActivity activity = (StationsActivity) host.start(new Intent(host.app, StationsActivity.class));
            host.run(1200);
            assertEquals(c[2], AppHost.get_field(activity, "show_interstitial"));
            assertEquals(c[3], db.variable_get("interstitial_count", ""));
            // Finishing and running briefly lets AppHost destroy the activity, so the next case
            // starts a fresh one.
            activity.finish();
            host.run(20);
        }
    }

    @Test
    public void remote_config_defaults_become_variables_and_a_config_push_fetches_again() throws Exception {
        host = new AppHost();
        host.launch();
        assertTrue(host.until(() -> host.find(StationsActivity.class) != null, 10000));
        host.run(1200);
        DatabaseManager db = DatabaseManager.getInstance();
        // After launch the variables hold the remote config defaults, read together as one string.
        assertEquals("3600 1 http://cdn.baseradio.example 0", db.variable_get("interstitial_frequency", "") + " "
                + db.variable_get("interstitial_quantity", "") + " " + db.variable_get("domain_to_use", "") + " "
                + db.variable_get("inline_adaptive_banners", ""));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A push without CONFIG_STATE STALE must leave the stale flag unset.
        push.onMessageReceived(new RemoteMessage.Builder("PUSH_RC").addData("title", "news").build());
        assertFalse(prefs.getBoolean("CONFIG_STALE", false));
        // domain_to_use is blanked so that the refetch after the stale push can be seen to write
        // it back.
        db.variable_set("domain_to_use", "");
        push.onMessageReceived(new RemoteMessage.Builder("PUSH_RC").addData("CONFIG_STATE", "STALE").build());
        assertTrue(prefs.getBoolean("CONFIG_STALE", false));
        host.run(100);
        // Within 100 ms the app has fetched again and cleared the flag it set on receipt.
        assertFalse(prefs.getBoolean("CONFIG_STALE", true));
        assertEquals("http://cdn.baseradio.example", db.variable_get("domain_to_use", ""));

        // firebase-messaging keeps topic subscriptions due in this queue until its server takes them
        SharedPreferences topics = host.app.getSharedPreferences("com.google.android.gms.appid", 0);
        // Emptying the queue first means any subscription found afterwards comes from onNewToken.
        topics.edit().remove("topic_operation_queue").commit();
        push.onNewToken("new-token");
        assertTrue(host.until(() -> topics.getString("topic_operation_queue", "").contains("S!PUSH_RC"), 1000));
    }
}
