/*
 * Runs the main station-list screen of the radio app: a two-tab pager of stations (all and
 * favorites), a mini player bar, banner, native and interstitial ads, and Firebase analytics and
 * remote config. Playback itself lives in a bound AudioPlayerService; the activity mirrors its
 * state through the ServiceConnection and through local broadcasts, which it turns into calls to
 * playerLoading, playerStarted, playerStopped and similar methods. Tapping a station goes through
 * onStationPlay, which may first show an interstitial whose close handler opens StationActivity.
 * The interstitial's daily pacing, song-name polling, station health checks and server notices all
 * share state kept in DatabaseManager variables and in this activity's fields.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldelia.baseradio.adapters.StationsViewPagerAdapter;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.interfaces.OnStationPlayListener;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Notice;
import com.soldelia.baseradio.models.Notices;
import com.soldelia.baseradio.models.SongName;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.MyFirebaseMessagingService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import projects.dcortes.com.baseproject.service.ServiceHandler;

/**
 * Implements the click, search, pager and station-play callbacks itself, so the list adapter, the
 * SearchView and the ViewPager all call back into this one object.
 */
public class StationsActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, ViewPager.OnPageChangeListener, OnStationPlayListener {

    /**
     * Action used by sendMessageToActivity for its outgoing broadcasts, and also the tag handed to
     * the service's setCurrent_activity in onResume; the two keys below are the intent extras that
     * carry the command name and its argument.
     */
    public static final String BROADCAST_SENDER = "stations_activity";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";
    private TaskStackBuilder stackBuilder;
    private Resources resources;
    private Context context;
    private Menu mMenu;
    private String packageName;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AudioPlayerService audioPlayerService;
    private MyFirebaseMessagingService fbMessagingService;
    private ConsentForm consentForm;

    /**
     * At most one song-name polling thread is kept here; start_thread stops the old one before
     * replacing it, and stop_thread nulls the field.
     */
    private ThreadSongName thread_name;

    private BroadcastReceiver receiver;
    private BroadcastReceiver receiverStation;
    private BroadcastReceiver receiverRemoteConfig;

    private RelativeLayout player_buttons_wrapper, song_name_wrapper;
    private LinearLayout layout_ads;
    private AdView adView;
    private FrameLayout nativeFrameLayout;

    private InterstitialAd interstitial;
    /**
     * show_interstitial is true from load_interstitial until display_interstitial shows the ad,
     * and it stops preload_interstitial from issuing a second request while one is pending or
     * loaded. ads_is_test_device picks the native ad unit id.
     */
    private boolean show_interstitial, interstitial_is_showing, ads_is_test_device;
    /**
     * Station the user last chose, or the one updateStation last loaded; start_play and the
     * interstitial close handler both read it.
     */
    private Station current_station;

    private TextView player_button, song_image, button_favorite_station, station_name, song_name, search_lyrics_image;
    private ProgressBar progressBarLoading;
    private ImageView play_station_image;
    private ViewPager viewPager;

    private Typeface typefaceRegular, typefaceBold, typefaceItalic, typefaceFA5Solid;

    /**
     * The three icon fields hold string resource ids, not text; setText(int) resolves them to the
     * icon glyphs drawn with the FontAwesome typeface.
     */
    private int icon_heart, icon_play, icon_stop, color_selected, color_not_selected;
    private String[] tab_names;

    private List<Station> stations;
    private ProgressDialog dialog_delay;
    private StationsViewPagerAdapter adapter;

    /**
     * app_notices_url and station_detail_url contain the literal placeholder "app_id", which
     * onCreate replaces; station_detail_url also holds "station_nid", which refresh_station_info
     * replaces per request.
     */
    private String static_app_name, app_notices_url, station_detail_url, song_name_url, station_bad_url, station_good_url, app_id;
    /**
     * Scratch copy of the station that refresh_station_info is checking; it is overwritten on
     * every call.
     */
    private Station station_aux;

    /**
     * Current search text passed to the adapter on every refresh; "" means no filter.
     */
    private String search_station;
    private boolean show_song_name;

    /**
     * Each name is both a DatabaseManager variable key and a remote config parameter key, which is
     * how fetched values reach the pacing logic.
     */
    private static final String INTERSTITIAL_FREQUENCY = "interstitial_frequency";
    private static final String INTERSTITIAL_QUANTITY = "interstitial_quantity";

    /**
     * interstitial_delay is the pacing window in seconds and interstitial_by_time the number of
     * interstitials allowed inside one window; they fall back to 3600 and 1 when the stored text
     * does not parse.
     */
    private int interstitial_delay, interstitial_by_time;

    /**
     * Maps a station nid to how many playback failures it has had while this activity instance
     * lives; playerException only ever increments it.
     */
    private Map<Integer, Integer> offline_radios;
    private int playback_attempts;

    /**
     * False between onPause and onResume; playerException uses it to choose between showing a
     * dialog here and broadcasting the request to another screen.
     */
    private boolean isResumed;

    /**
     * Both are created inside the one-second delayed runnable in onCreate, so they stay null until
     * it has run.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private SharedPreferences sharedPreferences;

    /**
     * Order matters: DatabaseManager is initialised before any getInstance call, the views are
     * found before the receivers and the service callback can touch them, and the receivers are
     * registered last.
     */
    @Override
    protected void onCreate(Bundle saved_instance) {
        super.onCreate(saved_instance);

        resources = this.getResources();
        packageName = this.getPackageName();

        context = this.getApplicationContext();
        // Every later DatabaseManager.getInstance call in this class relies on this init having
        // run first.
        DatabaseManager.init(context);

        this.search_station = "";

        // Every layout, id, string, color and flag is looked up by name through getIdentifier with
        // the package name, so the same code works against whatever resources each build provides;
        // a missing name yields id 0 and the lookup that uses it then fails.
        this.setContentView(resources.getIdentifier("activity_listview_stations", "layout", packageName));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /* Initial Setup */

        player_buttons_wrapper = findViewById(resources.getIdentifier("player_buttons_wrapper", "id", packageName));
        song_name_wrapper = findViewById(resources.getIdentifier("song_name_wrapper", "id", packageName));
        layout_ads = findViewById(resources.getIdentifier("layout_ads", "id", packageName));
        nativeFrameLayout = findViewById(resources.getIdentifier("fl_adplaceholder", "id", packageName));

        progressBarLoading = findViewById(resources.getIdentifier("progressBarLoading", "id", packageName));
        station_name = findViewById(resources.getIdentifier("play_station_name", "id", packageName));
        song_name = findViewById(resources.getIdentifier("song_name", "id", packageName));
        play_station_image = findViewById(resources.getIdentifier("play_station_image", "id", packageName));

        song_image = findViewById(resources.getIdentifier("song_image", "id", packageName));
        search_lyrics_image = findViewById(resources.getIdentifier("song_image_search", "id", packageName));

        player_button = findViewById(resources.getIdentifier("player_button", "id", packageName));
        button_favorite_station = findViewById(resources.getIdentifier("favorite_station", "id", packageName));

        // show_song_name gates the polling thread entirely; playback_attempts is the divisor that
        // decides how often a failure triggers the report dialog.
        show_song_name = resources.getBoolean(resources.getIdentifier("show_song_name", "bool", packageName));
        playback_attempts = resources.getInteger(resources.getIdentifier("playback_attempts", "integer", packageName));

        song_name_url = resources.getString(resources.getIdentifier("song_name_url", "string", packageName));
        station_bad_url = resources.getString(resources.getIdentifier("station_bad_url", "string", packageName));
        station_good_url = resources.getString(resources.getIdentifier("station_good_url", "string", packageName));
        static_app_name = resources.getString(resources.getIdentifier("static_app_name", "string", packageName));
        app_id = resources.getString(resources.getIdentifier("app_id", "string", packageName));
        app_notices_url = resources.getString(resources.getIdentifier("notice_url", "string", packageName));
        station_detail_url = resources.getString(resources.getIdentifier("station_detail_url", "string", packageName));

        icon_heart = resources.getIdentifier("fa_icon_heart", "string", packageName);
        icon_play = resources.getIdentifier("fa_icon_play", "string", packageName);
        icon_stop = resources.getIdentifier("fa_icon_stop", "string", packageName);

        color_selected = resources.getColor(resources.getIdentifier("btnSelectedColor", "color", packageName));
        color_not_selected = resources.getColor(resources.getIdentifier("btnNotSelectedColor", "color", packageName));


        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
        typefaceItalic = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");
        typefaceFA5Solid = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");

        // Fills in the application id so both endpoints are ready before the first request.
        app_notices_url = app_notices_url.replace("app_id", app_id);
        station_detail_url = station_detail_url.replace("app_id", app_id);

        // Tab order fixes the pager indexes: 0 is the full list and 1 is favorites, which
        // setCurrentItem(1) relies on further down.
        tab_names = new String[]{resources.getString(resources.getIdentifier("all", "string", packageName)), resources.getString(resources.getIdentifier("favorite", "string", packageName))};

        adapter = new StationsViewPagerAdapter (getSupportFragmentManager(), tab_names);

        viewPager = findViewById(resources.getIdentifier("pager", "id", packageName));
        viewPager.setAdapter(adapter);

        // Music Player
        this.button_favorite_station.setText (icon_heart);
        this.button_favorite_station.setTextColor(color_not_selected);
        this.song_name.setTypeface(typefaceRegular);
        this.station_name.setTypeface(typefaceRegular);

        this.player_button.setTypeface(typefaceFA5Solid);
        this.button_favorite_station.setTypeface(typefaceFA5Solid);
        this.song_image.setTypeface(typefaceFA5Solid);
        this.search_lyrics_image.setTypeface(typefaceFA5Solid);

        play_station_image.setOnClickListener (this);
        station_name.setOnClickListener (this);
        player_button.setOnClickListener (this);
        button_favorite_station.setOnClickListener (this);
        song_name.setOnClickListener (this);
        song_image.setOnClickListener (this);
        search_lyrics_image.setOnClickListener (this);

        // Both player rows stay hidden until the service reports a loading or playing state.
        song_name_wrapper.setVisibility(View.GONE);
        player_buttons_wrapper.setVisibility(View.GONE);

        this.stackBuilder = TaskStackBuilder.create(this);
        this.stackBuilder.addParentStack(StationsActivity.class);

        // Maps the service's numeric status codes on the "audio_player_service" channel to UI
        // updates: "1" loading, "2" started, "3" stopped, "4" error, "5" reset; the sleep-timer
        // text maps to playerStoppedBySleep.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(BROADCAST_MESSAGE);
                switch (action) {
                    case "1" : playerLoading(); break;
                    case "2" : playerStarted(); break;
                    case "3" : playerStopped(); break;
                    case "4" : playerException(); break;
                    case "5" : resetPlayer(); break;
                    case "player_stopped_by_sleep" : playerStoppedBySleep(); break;
                }
            }
        };

        // Commands that other screens send on the "station_activity" channel. Any exception, such
        // as a null service or non-numeric sleep minutes, is swallowed by the empty catch, and the
        // command is then dropped.
        receiverStation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(BROADCAST_MESSAGE);
                String extra = intent.getStringExtra(StationsActivity.BROADCAST_EXTRA);
                try {
                    switch (action) {
                        case "play":
                            StationsActivity.this.start_play();
                            break;
                        case "stop":
                            audioPlayerService.stopAudio(true);
                            StationsActivity.this.playerStopped();
                            break;
                        case "change_favorite":
                            change_favorite();
                            break;
                        case "player_started":
                            StationsActivity.this.playerStarted();
                            break;
                        case "player_stopped":
                            StationsActivity.this.playerStopped();
                            break;
                        case "exception":
                            StationsActivity.this.playerException();
                            break;
                        case "notify_good":
                            StationsActivity.this.notify_station_is_right();
                            break;
                        case "notify_bad":
                            StationsActivity.this.volley_notify_station_not_work();
                            break;
                        case "alter_notification":
                            if (StationsActivity.this.audioPlayerService != null) {
                                StationsActivity.this.audioPlayerService.setCurrent_activity(extra);
                                StationsActivity.this.audioPlayerService.rebuildNotification();
                            }
                            break;
                        case "sleep_settings":
                            // extra holds the minute count as text, for example "30", which
                            // parseInt turns into 30 for the service's sleep timer.
                            int minutes = Integer.parseInt(extra);
                            audioPlayerService.sleep_timer_settings(minutes);
                            break;
                        case "exit":
                            exit();
                            break;
                    }
                } catch (Exception e) { }
            }
        };

        // Registered on the same "audio_player_service" filter as receiver, so both see each
        // broadcast; this one reacts only to "update" by refreshing remote config.
        receiverRemoteConfig = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(BROADCAST_MESSAGE);
                String extra = intent.getStringExtra(StationsActivity.BROADCAST_EXTRA);
                try {
                    switch (action) {
                        case "update":
                            StationsActivity.this.remote_config_fetch_values();
                            break;
                    }
                } catch (Exception e) { }
            }
        };

        consentForm = null;
        // AdManager is a shared singleton, so it is initialised only the first time this screen is
        // created in the process.
        if (! AdManager.getInstance().isSetup()) {
            AdManager.getInstance().init(this, this.resources, packageName);
        }

        interstitial = null;

        /* PRELOAD INTERSTITIAL */
        Handler interstitial_handler = new Handler();
        // Deferred by one second so that layout and first drawing happen first. The runnable sets
        // up remote config, reads the pacing limits stored by remote_config_update_values, loads
        // the banner and then creates and preloads the interstitial. Until it runs, interstitial
        // is null and show_interstitial is false.
        interstitial_handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                // The one-hour minimum applies to fetches made through these settings;
                // remote_config_fetch_values passes its own expiration to fetch.
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();

                mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                mFirebaseRemoteConfig.setDefaultsAsync(resources.getIdentifier("remote_config_defaults", "xml", packageName));

                try {
                    // If the stored text is blank or otherwise not an int, parseInt throws and the
                    // catch applies the 3600-second default.
                    interstitial_delay = Integer.parseInt(DatabaseManager.getInstance(context).variable_get(INTERSTITIAL_FREQUENCY, ""));
                } catch (Exception e) {
                    interstitial_delay = 3600;
                }
                try {
                    interstitial_by_time = Integer.parseInt(DatabaseManager.getInstance(context).variable_get(INTERSTITIAL_QUANTITY, ""));
                } catch (Exception e) {
                    interstitial_by_time = 1;
                }

                ads_is_test_device = AdManager.getInstance().isATestDevice();
                show_interstitial = false;
                interstitial_is_showing = false;

                // The banner is loaded before the interstitial object exists; preload_interstitial
                // below needs interstitial to be non-null, so these two lines must stay in this
                // order.
                load_ad ();

                interstitial = new InterstitialAd (context);
                interstitial.setAdUnitId(getString(resources.getIdentifier("ad_unit_id_interstitial", "string", packageName)));
                preload_interstitial();

            }
        }, 1000);

        boolean ok_to_continue = true;
        // An empty local station list stops the normal start-up path: the stored last_update value
        // is cleared and a non-cancelable dialog offers to go back to SplashScreenActivity or to
        // quit the app.
        if ((stations = DatabaseManager.getInstance(context).station_load_all()).size() < 1) {
            ok_to_continue = false;

            DatabaseManager.getInstance(context).variable_set("last_update","");

            // setup the alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            builder.setMessage(getString (resources.getIdentifier("stations_list_empty", "string", packageName)))
                    .setCancelable(false).setPositiveButton(getString (resources.getIdentifier("yes", "string", packageName)), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    finish ();
                    Intent intent = new Intent(StationsActivity.this, SplashScreenActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton (getString (resources.getIdentifier("no_and_exit", "string", packageName)), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    exit();
                }
            });

            // create and show the alert dialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // show progress dialog in meanwhile
        if (ok_to_continue) {
            // The loading dialog cannot be cancelled; GoogleConsentFormAndNoticesTask dismisses it
            // in onPostExecute after waiting for the interstitial.
            dialog_delay = ProgressDialog.show(this, "", getString (resources.getIdentifier("loading", "string", packageName)));
            dialog_delay.setCancelable (false);

            new GoogleConsentFormAndNoticesTask().execute("");
        }

        // Opens on the favorites tab, index 1, whenever at least one station is marked as a
        // favorite.
        if (DatabaseManager.getInstance(context).station_there_are_favorites()) {
            viewPager.setCurrentItem(1);
        }

        viewPager.addOnPageChangeListener (this);

        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        // Binding with BIND_AUTO_CREATE starts the service if needed; onServiceConnected then
        // brings the player bar in line with whatever the service is already doing.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.isResumed = true;

        this.offline_radios = new HashMap<>();

        // The thread is created but not started; start_thread replaces it with a fresh one when
        // playback starts.
        if (show_song_name) {
            thread_name = new StationsActivity.ThreadSongName();
        } else {
            thread_name = null;
        }

        try {
            // handleIntent reads mMenu, which only onCreateOptionsMenu sets; if the menu is not
            // built yet the lookup throws and the catch ignores it.
            handleIntent(getIntent());
        } catch (Exception e) { }

        // All three receivers are unregistered in onDestroy, so their callbacks only run while
        // this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("audio_player_service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverStation, new IntentFilter("station_activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverRemoteConfig, new IntentFilter("audio_player_service"));
    }

    /**
     * audioPlayerService is null until this connection fires and after a disconnect; the click and
     * key handlers call it, so they depend on the bind having completed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            StationsActivity.this.audioPlayerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayerService.PlayerBinder myBinder = (AudioPlayerService.PlayerBinder) service;
            audioPlayerService = myBinder.getService();

            // Rebuilds the UI when the activity is recreated over a running service: a playing
            // stream reloads its station and shows the stop state, and a preparing one shows the
            // spinner.
            if (StationsActivity.this.audioPlayerService.isPlaying()) {
                StationsActivity.this.updateStation (audioPlayerService.getStation().getNid());
                StationsActivity.this.playerStarted ();
            } else if (StationsActivity.this.audioPlayerService.isPreparing()) {
                StationsActivity.this.playerLoading ();
            }

            StationsActivity.this.audioPlayerService.refresh_timer ();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * isResumed is cleared here so that playback errors arriving in the background are routed
     * through sendMessageToActivity instead of a dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause ();
        }

        this.isResumed = false;
    }

    /**
     * Reclaims the service's current-activity tag, which the click handler switches to
     * "song_name_activity" before opening the browser, and rebuilds the notification to match. The
     * preparing state is checked first, so it wins over the started state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume ();
        }

        if (audioPlayerService != null) {
            audioPlayerService.setCurrent_activity (BROADCAST_SENDER);

            if (audioPlayerService.isPreparing()) {
                playerLoading ();
                audioPlayerService.rebuildNotification ();
            } else if (audioPlayerService.isPlayerStarted()) {
                playerStarted ();
                audioPlayerService.rebuildNotification ();
            }
        }

        this.isResumed = true;
    }

    /**
     * Stopping the polling thread here means no further song-name requests are posted for this
     * activity after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy ();
        }

        this.stop_thread();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverStation);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRemoteConfig);
    }

    /**
     * Requests a new interstitial only while none is pending. Example: with the defaults of 3600
     * seconds and 1 ad, a last show at t=1000 and now t=2000 gives 1000, which is not greater than
     * 3600; the count is 1, and 1 < 1 is false, so nothing loads. At t=4700 the gap is 3700 >
     * 3600, so the count resets to 0 and an ad loads. Parse errors skip the load silently.
     */
    public void preload_interstitial () {
        if (! this.show_interstitial) {
            try {
                // Timestamps are stored as whole seconds, matching the unit of interstitial_delay.
                Long tsLong = System.currentTimeMillis() / 1000L;
                long last_interstitial = Long.valueOf(DatabaseManager.getInstance(this.context).variable_get ("last_interstitial", "0"));
                int interstitial_count = Integer.valueOf(DatabaseManager.getInstance(this.context).variable_get("interstitial_count", "0"));

                if ((tsLong - last_interstitial) > this.interstitial_delay) {
                    DatabaseManager.getInstance(this.context).variable_set("interstitial_count", "0");
                    this.load_interstitial ();
                } else if (interstitial_count < this.interstitial_by_time) {
                    this.load_interstitial ();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Marks the ad as pending before the request so that repeated preload calls do not queue
     * duplicates.
     */
    public void load_interstitial () {
        this.show_interstitial = true;

        AdRequest adRequest = AdManager.getInstance().getAdRequest();
        interstitial.loadAd(adRequest);
    }

    /**
     * Returns true only when an ad was pending and has finished loading; the caller then leaves
     * opening the station to the ad's close handler. It stops any playing audio, bumps the
     * per-window count and records the show time in seconds before calling show().
     */
    public boolean display_interstitial () {
        if (this.show_interstitial && this.interstitial.isLoaded()) {
            if (this.audioPlayerService != null && this.audioPlayerService.isPlaying()) {
                this.audioPlayerService.stopAudio();
            }

            // Starts from 0 when the stored count is missing or not a number, so the first show
            // records 1.
            int interstitial_count = 0;
            try {
                interstitial_count = Integer.valueOf(DatabaseManager.getInstance(this.context).variable_get("interstitial_count", "0"));
            } catch (Exception e) { }
            interstitial_count++;
            DatabaseManager.getInstance(this.context).variable_set("interstitial_count", String.valueOf(interstitial_count));
            try {
                Long tsLong = System.currentTimeMillis() / 1000L;
                DatabaseManager.getInstance(this.context).variable_set ("last_interstitial", String.valueOf(tsLong));
            } catch (Exception e) { }

            interstitial.show();
            this.show_interstitial = false;
            this.interstitial_is_showing = true;

            // The listener is attached after show() and only needs onAdClosed: it queues the next
            // interstitial, clears the showing flag and opens the station saved in
            // current_station, always as a new playback.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    StationsActivity.this.preload_interstitial();
                    StationsActivity.this.interstitial_is_showing = false;
                    StationsActivity.this.open_station_activity (current_station, false);
                }
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. Example: 1080 pixels at
     * density 2.75 gives (int)(392.7) = 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called once from the delayed start-up runnable and again on every configuration change; it
     * hides the native slot and tears down any previous banner before building a new one for the
     * current width. Failures are ignored.
     */
    public void load_ad () {
        try {
            MobileAds.initialize(this, getString (resources.getIdentifier("admob_app_id", "string", packageName)));

            nativeFrameLayout.setVisibility(View.GONE);

            if (adView != null) {
                adView.setVisibility(View.GONE);
                layout_ads.removeView(adView);
                adView.destroy();
            }

            load_normal_ad (true);
        } catch (Exception e) { }
    }

    /**
     * reload allows exactly one fallback: a banner requested with true that fails asks for a
     * native ad with false, and if that native ad also fails nothing more is tried, so the two
     * loaders never alternate endlessly.
     */
    public void load_normal_ad (final boolean reload) {
        AdSize adSize = getAdSize();

        adView = new AdView(this);
        adView.setAdUnitId(getString(resources.getIdentifier("ad_unit_id", "string", packageName)));
        adView.setAdSize(adSize);

        // The view is added hidden and only made visible by onAdLoaded, so a failed request leaves
        // no empty gap.
        layout_ads.addView(adView);

        adView.setVisibility(View.GONE);
        AdRequest adRequest = AdManager.getInstance().getAdRequest();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                layout_ads.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                nativeFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (reload) {
                    load_native_adv_ad (false);
                }
            }

            @Override
            public void onAdOpened() { }
            @Override
            public void onAdClicked() { }
            @Override
            public void onAdLeftApplication() { }
            @Override
            public void onAdClosed() { }

        });
    }

    /**
     * Uses the test native unit id on test devices, as reported by AdManager, and the real one
     * otherwise.
     */
    public void load_native_adv_ad (final boolean reload) {
        String ad_unit_id = ads_is_test_device ? getString(resources.getIdentifier("admob_nat_adv_test", "string", packageName)) : getString(resources.getIdentifier("admob_nat_adv", "string", packageName));

        // Video creatives start muted so they do not play sound over the radio stream.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        // Accepts either native format; whichever one the server returns is inflated into its own
        // layout and replaces anything already shown in the placeholder.
        AdLoader adLoader = new AdLoader.Builder(this, ad_unit_id)
            .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

                    NativeAppInstallAdView adview = (NativeAppInstallAdView) getLayoutInflater().inflate(resources.getIdentifier("ad_app_install_on_list", "layout", packageName), null);
                    populateAppInstallAdView(ad, adview);

                    // Hides the banner container so that only one ad format is visible at a time.
                    layout_ads.setVisibility(View.GONE);
                    nativeFrameLayout.removeAllViews();
                    nativeFrameLayout.addView(adview);
                    nativeFrameLayout.setVisibility(View.VISIBLE);
                }
            })
            .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {

                    NativeContentAdView adview = (NativeContentAdView) getLayoutInflater().inflate(resources.getIdentifier("ad_content", "layout", packageName), null);
                    populateContentAdView(ad, adview);

                    layout_ads.setVisibility(View.GONE);
                    nativeFrameLayout.removeAllViews();
                    nativeFrameLayout.addView(adview);
                    nativeFrameLayout.setVisibility(View.VISIBLE);
                }
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (reload) {
                        load_normal_ad (false);
                    }
                }

                @Override
                public void onAdOpened() { }
                @Override
                public void onAdLeftApplication() { }
                @Override
                public void onAdClosed() { }
                @Override
                public void onAdLoaded() { }
            })
            .withNativeAdOptions(adOptions)
            .build();

        AdRequest adRequest = AdManager.getInstance().getAdRequest();
        adLoader.loadAd(adRequest);
    }

    /**
     * Registers each asset view with the native ad view and fills it in. The video controller's
     * lifecycle callback only forwards onVideoEnd to the default behaviour.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView) {
        VideoController vc = nativeAppInstallAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Set the primary view.
        adView.setHeadlineView(adView.findViewById(resources.getIdentifier("appinstall_headline", "id", packageName)));
        adView.setBodyView(adView.findViewById(resources.getIdentifier("appinstall_body", "id", packageName)));
        adView.setCallToActionView(adView.findViewById(resources.getIdentifier("appinstall_call_to_action", "id", packageName)));
        adView.setIconView(adView.findViewById(resources.getIdentifier("appinstall_app_icon", "id", packageName)));
        adView.setPriceView(adView.findViewById(resources.getIdentifier("appinstall_price", "id", packageName)));
        adView.setStarRatingView(adView.findViewById(resources.getIdentifier("appinstall_stars", "id", packageName)));
        adView.setStoreView(adView.findViewById(resources.getIdentifier("appinstall_store", "id", packageName)));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaView = adView.findViewById(resources.getIdentifier("appinstall_media", "id", packageName));
        adView.setMediaView(mediaView);

        // A still image is used as the media background only when the ad has no video; the first
        // image is taken if there is one.
        if (! vc.hasVideoContent()) {
            // Otherwise use the nativeAd image
            List<NativeAd.Image> images = nativeAppInstallAd.getImages();
            if (images.size() > 0) {
                mediaView.setBackground(images.get(0).getDrawable());
            }
        }

        // Price, store and rating are optional in this format; missing ones are made INVISIBLE
        // rather than GONE, so the layout keeps their space.
        if (nativeAppInstallAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        if (nativeAppInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
        }

        if (nativeAppInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // setNativeAd comes last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Fills the content-ad layout: the headline, body, call to action and advertiser are set
     * directly, the call-to-action text is upper-cased, and the first image becomes the media
     * background when there is one.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {

        adView.setHeadlineView(adView.findViewById(resources.getIdentifier("contentad_headline", "id", packageName)));
        adView.setImageView(adView.findViewById(resources.getIdentifier("contentad_image", "id", packageName)));
        adView.setBodyView(adView.findViewById(resources.getIdentifier("contentad_body", "id", packageName)));
        adView.setCallToActionView(adView.findViewById(resources.getIdentifier("contentad_call_to_action", "id", packageName)));
        adView.setLogoView(adView.findViewById(resources.getIdentifier("contentad_logo", "id", packageName)));
        adView.setAdvertiserView(adView.findViewById(resources.getIdentifier("contentad_advertiser", "id", packageName)));

        // Some assets are guaranteed to be in every NativeContentAd.
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction().toString().toUpperCase());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        if (images.size() > 0) {
            ((MediaView) adView.getImageView()).setBackground(images.get(0).getDrawable());
        }

        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // The logo is optional; without one its view is removed from the layout with GONE.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * setIntent keeps getIntent() in step with the newest search intent before it is handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Copies an ACTION_SEARCH query into the menu's SearchView without submitting it;
     * onQueryTextChange then applies the filter.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchView searchView;
            // The compat lookup only runs below API 11; at or above it the action view is read
            // straight from the menu item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchView = (SearchView) mMenu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
            } else {
                searchView = (SearchView) MenuItemCompat.getActionView(mMenu.findItem(resources.getIdentifier("menu_search", "id", packageName)));
            }
            searchView.setQuery(query, false);
        }
    }

    /**
     * Dispatches on view ids resolved by name. All branches except the favorite one call
     * audioPlayerService directly and so rely on the service already being bound.
     */
    @Override
    public void onClick (View view) {
        if (view.getId () == resources.getIdentifier("play_station_image", "id", packageName) || view.getId () == resources.getIdentifier("play_station_name", "id", packageName)) {

            // same_station tells StationActivity whether the station is already playing; in that
            // case open_station_activity also refreshes the song name.
            if (audioPlayerService.isPlaying()) {
                this.open_station_activity(this.current_station, true);
            } else {
                this.open_station_activity(this.current_station, false);
            }

        } else if (view.getId () == resources.getIdentifier("player_button", "id", packageName)) {
            // Each play or stop press is also a chance to queue an interstitial for later.
            preload_interstitial ();

            if (audioPlayerService.isPlaying()) {
                audioPlayerService.stopAudio(true);
                playerStopped ();
            } else {
                // A station with an empty streaming URL is ignored; otherwise the spinner and stop
                // icon appear at once, before the service reports back.
                if (! audioPlayerService.getStation().getStreaming().equals("")) {
                    play_station_image.setVisibility(View.GONE);
                    progressBarLoading.setVisibility(View.VISIBLE);
                    player_button.setText (icon_stop);

                    audioPlayerService.playAudio ();
                }
            }
        } else if (view.getId () == resources.getIdentifier("favorite_station", "id", packageName)) {
            change_favorite ();
        } else if (view.getId () == resources.getIdentifier("song_name", "id", packageName)
                || view.getId () == resources.getIdentifier("song_image", "id", packageName)
                || view.getId () == resources.getIdentifier("song_image_search", "id", packageName)) {

            // Only a non-blank song title opens the lookup; the service tag is switched to
            // "song_name_activity" and the notification rebuilt before BrowserActivity starts.
            if (song_name != null && song_name.getText() != null && song_name.getText().toString() != null) {
                String name = song_name.getText().toString().trim();

                if (!name.equals("")) {
                    audioPlayerService.setCurrent_activity ("song_name_activity");
                    audioPlayerService.rebuildNotification ();

                    Intent intent = new Intent (this, BrowserActivity.class);
                    intent.putExtra ("song_name", name);

                    startActivity (intent);
                }
            }
        }
    }

    /**
     * Long presses and releases of the call key are consumed here, so the default call-key action
     * does not run on this screen.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL && event.isTracking() && !event.isCanceled()) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back never simply finishes this screen: with no service it exits the app, with the player
     * started it sends the task to the background, while preparing it asks whether to wait in the
     * background or exit, and otherwise it exits. Returning true stops the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (audioPlayerService == null) {
                exit ();
            } else if (audioPlayerService.isPlayerStarted ()) {
                moveTaskToBack (true);
            } else if (audioPlayerService.isPreparing ()) {

                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setMessage(getString (resources.getIdentifier("player_is_preparing", "string", packageName))).setCancelable(false).setPositiveButton(getString (resources.getIdentifier("minimize_and_wait", "string", packageName)), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            moveTaskToBack (true);
                        }
                    }).setNegativeButton (getString (resources.getIdentifier("exit", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        exit ();
                    }
                });

                // create and show the alert dialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                exit ();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the banner so that the adaptive size matches the new orientation's width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.load_ad ();
    }

    /**
     * Shows one server notice in a non-cancelable dialog; "see more" opens the notice link in a
     * viewer and "continue" just closes the dialog.
     */
    public void show_notice (final Notice notice) {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setMessage(notice.getNotice()).setCancelable(false).setPositiveButton(getString (resources.getIdentifier("see_more", "string", packageName)), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice.getLink()));
                startActivity(browserIntent);
            }
        }).setNegativeButton(getString (resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });

        // create and show the alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds a multi-line device summary used as the item name of error events; the date uses the
     * pattern day-month-year and 24-hour time.
     */
    public String android_log_details () {
        String details = "";
        String current_date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        try {
            details += "\nDATE: " + current_date + ".";
            details += "\nMODEL: " + android.os.Build.MODEL + "." ;
            details += "\nDEVICE: " + android.os.Build.DEVICE + "." ;
            details += "\nBRAND: " + android.os.Build.BRAND + "." ;
            details += "\nDISPLAY: " + android.os.Build.DISPLAY + "." ;
            details += "\nBOARD: " + android.os.Build.BOARD + "." ;
            details += "\nHOST: " + android.os.Build.HOST + "." ;
            details += "\nMANUFACTURER: " + android.os.Build.MANUFACTURER + "." ;
            details += "\nPRODUCT: " + android.os.Build.PRODUCT + "." ;
        } catch (Exception e) {
        }

        return details;
    }

    /**
     * A null station only logs a Firebase error event with device details; otherwise
     * StationActivity is opened with the station nid and the same_station flag.
     */
    public void open_station_activity (Station station, boolean same_station) {
        if (station == null) {
            this.ga_track_action ("main screen", "error", "open_station_activity", "Station is null. ", android_log_details (), 0);
        } else {
            Intent intent = new Intent(this, StationActivity.class);
            intent.putExtra ("station_nid", station.getNid ());
            intent.putExtra ("same_station", same_station);

            startActivity(intent);

            if (same_station && show_song_name) {
                this.volley_update_song_name();
            }
        }
    }

    /**
     * Reloads the playing station from the database so that the toggle works on stored data: "Y"
     * becomes "N", and any other value becomes "Y". The button color, the saved row, the service's
     * copy and the list are all updated; any failure, such as an unbound service, leaves
     * everything unchanged.
     */
    public void change_favorite () {
        try {
            Station station = DatabaseManager.getInstance(context).station_load(this.audioPlayerService.getStation().getNid());
            if (station.getFavorite().equals("Y")) {
                station.setFavorite("N");
                this.button_favorite_station.setTextColor(this.color_not_selected);
            } else {
                station.setFavorite("Y");
                this.button_favorite_station.setTextColor(this.color_selected);
            }

            DatabaseManager.getInstance(context).station_save(station);
            // The service gets the updated station so that its copy carries the new favorite
            // value.
            this.audioPlayerService.setStation(station);

            refresh_listview();
        } catch (Exception e) {
        }
    }

    /**
     * Called by the list adapter. The station is reloaded from the database by nid, so the row's
     * object is not used directly.
     */
    @Override
    public void onStationPlay(Station station) {
        if (this.audioPlayerService != null && station != null) {
            Station station_to_play = DatabaseManager.getInstance(context).station_load(station.getNid());

            // Tapping the station that is already playing just reopens its detail screen with no
            // interstitial; any other tap saves the choice in current_station and opens it
            // directly only when no interstitial could be shown.
            if (this.audioPlayerService.getStation() != null && this.audioPlayerService.getStation().getNid() == station_to_play.getNid() && this.audioPlayerService.isPlaying()) {
                this.audioPlayerService.setStation (station_to_play);
                this.open_station_activity(station_to_play, true);
            } else {
                this.current_station = station_to_play;

                preload_interstitial();
                if (! this.display_interstitial()) {
                    this.open_station_activity(station_to_play, false);
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Each tab shows a different data set, so switching pages refreshes the list for the new
     * index.
     */
    @Override
    public void onPageSelected(int position) {
        refresh_listview();
    }

    /**
     * Entry point for the "play" broadcast; it starts the current_station in the service, shows
     * the loading state, refreshes the player bar and logs a play event.
     */
    public void start_play () {
        audioPlayerService.playAudio (current_station);

        playerLoading ();
        updateStation (current_station.getNid());
        add_station_tracking (current_station.getNid(), current_station.getName());
    }

    public void add_station_tracking (int station_nid, String station_name) {
        this.ga_track_action ("main screen", "ui_action", "button_press", "Playing", station_name, station_nid);
    }

    /**
     * Logs a SELECT_CONTENT event. ITEM_ID joins the nid and the name, so nid 12 named "Jazz"
     * gives "12 (Jazz)"; error events pass 0 and the device details as the name.
     */
    public void ga_track_action (final String location, final String item_category, final String origin, final String content_type, final String item_name, final int station_nid) {
        Bundle bundle = new Bundle();
        bundle.putString ("location", location);
        bundle.putString("item_category", item_category);
        bundle.putString ("origin", origin);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(station_nid) + " (" + item_name + ")");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Loads a station by nid into the player bar and current_station; an unknown nid returns
     * without changes. Each call also increments the station's playback counter and saves it, so
     * every caller (the service callback, start_play, playerStarted) counts once.
     */
    public void updateStation (int nid) {
        Station station = DatabaseManager.getInstance(context).station_load(nid);
        if (station == null) {
            return;
        }

        this.current_station = station;

        try {
            // A stored Base64 image is decoded in place; with no stored image LazyBitmapManager
            // fetches one in WEBP format. Any decode failure leaves the previous image.
            if (! station.getImagen().equals("")) {
                byte[] decodedString = Base64.decode(station.getImagen(), Base64.DEFAULT);
                play_station_image.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                // Color 0 is fully transparent, which clears any placeholder background behind the
                // decoded logo.
                play_station_image.setBackgroundColor(0);
            } else {
                LazyBitmapManager.getInstance().loadStationBitmap(station.getNid(), play_station_image, Bitmap.CompressFormat.WEBP);
            }
        } catch (Exception e) {
        }

        station.add_playback();
        DatabaseManager.getInstance(context).station_save(station);

        station_name.setText(station.getName());
        if (station.getFavorite().equals("Y")) {
            button_favorite_station.setTextColor(color_selected);
        } else {
            button_favorite_station.setTextColor(color_not_selected);
        }
    }

    /**
     * Loading state: clears the old title, shows the player row, hides the song row and swaps the
     * station image for the spinner.
     */
    public void playerLoading () {
        song_name.setText("");
        player_buttons_wrapper.setVisibility(View.VISIBLE);
        song_name_wrapper.setVisibility(View.GONE);
        play_station_image.setVisibility (View.GONE);
        progressBarLoading.setVisibility(View.VISIBLE);
        player_button.setText (icon_stop);
    }

    /**
     * Started state: shows the image and stop icon, reloads the station the service is actually
     * playing, reports it as working and starts song-name polling.
     */
    public void playerStarted () {
        player_buttons_wrapper.setVisibility(View.VISIBLE);

        progressBarLoading.setVisibility(View.GONE);
        play_station_image.setVisibility (View.VISIBLE);
        player_button.setText (icon_stop);

        updateStation (audioPlayerService.getStation().getNid());
        this.notify_station_is_right ();

        this.start_thread ();
    }

    /**
     * Stopped state: shows the play icon and image and stops polling; stop_thread also hides the
     * song row.
     */
    public void playerStopped () {
        song_name_wrapper.setVisibility(View.GONE);
        progressBarLoading.setVisibility(View.GONE);
        play_station_image.setVisibility(View.VISIBLE);
        player_button.setText (icon_play);
        player_button.setClickable(true);

        this.stop_thread ();
    }

    /**
     * Same stopped state, plus a long toast saying the sleep timer stopped playback.
     */
    public void playerStoppedBySleep () {
        this.playerStopped ();

        Toast.makeText(this.getApplicationContext(), getString (resources.getIdentifier("player_stopped_by_sleep", "string", packageName)), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles a playback failure: resets the UI, hides both player rows, starts a status check for
     * the station and counts the failure. Any exception inside is swallowed.
     */
    public void playerException () {
        try {
            this.playerStopped ();

            player_buttons_wrapper.setVisibility(View.GONE);
            song_name_wrapper.setVisibility(View.GONE);

            // Falls back to nid 0 when there is no service or no station, so such failures are all
            // counted under key 0.
            int current_station_nid = 0;
            if (audioPlayerService != null && audioPlayerService.getStation() != null) {
                current_station_nid = this.audioPlayerService.getStation().getNid();
            }

            this.refresh_station_info (current_station_nid, audioPlayerService.getStation());

            // Example with playback_attempts 3: failures 1 and 2 show the short toast, failure 3
            // gives 3 % 3 == 0 and so offers the report dialog, failures 4 and 5 toast again, and
            // failure 6 offers the dialog again.
            int current_number_of_failures = 1;
            if (this.offline_radios.containsKey (current_station_nid)) {
                current_number_of_failures = this.offline_radios.get (current_station_nid);
                current_number_of_failures++;
            }

            this.offline_radios.put (current_station_nid, current_number_of_failures);

            if ((current_number_of_failures % playback_attempts) == 0) {
                if (this.isResumed) {

                    // setup the alert builder
                    AlertDialog.Builder builder = new AlertDialog.Builder (this);
                    builder.setMessage(getString (resources.getIdentifier("could_not_be_reproduced_report", "string", packageName))).setCancelable(false).setPositiveButton(getString (resources.getIdentifier("notify", "string", packageName)), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            volley_notify_station_not_work ();
                        }
                    }).setNegativeButton(getString (resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                        }
                    });

                    // create and show the alert dialog
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    // When this screen is not in front, the request is broadcast with
                    // "exception_show_dialog" for the visible screen to handle.
                    this.sendMessageToActivity("exception_show_dialog", "");
                }
            } else {
                Toast.makeText(this.getApplicationContext(), getString (resources.getIdentifier("could_not_be_reproduced", "string", packageName)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the station by nid, then by the given station's nid, then uses the given object
     * itself. When the last server check is more than 300 seconds old, it fetches the station's
     * detail and stores the returned status.
     */
    public void refresh_station_info (final int nid, final Station station_aux) {
        int now = (int)(System.currentTimeMillis() / 1000L);
        this.station_aux = DatabaseManager.getInstance(context).station_load (nid);

        if (this.station_aux == null) {
            this.station_aux = DatabaseManager.getInstance(context).station_load(station_aux.getNid());
        }

        if (this.station_aux == null) {
            this.station_aux = station_aux;
        }

        int last_check = this.station_aux.getLast_check();
        String url = this.station_detail_url.replace("station_nid", String.valueOf(nid));

        // Example: a last check at t=1000 and now t=1301 gives 301 > 300, so a request is sent; at
        // t=1300 the gap of 300 is not enough.
        if ((now - last_check) > 300) {
            final Station checked_station = this.station_aux;
            ServiceHandler serviceHandler = new ServiceHandler ();
            serviceHandler.addHeader("Content-Type", "Application/json");
            Map<String, Object> params = new ArrayMap<> ();

            serviceHandler.objectRequest(url, Request.Method.GET, params, Stations.class, new Response.Listener<Stations> () {
                @Override
                public void onResponse(Stations stations) {
                    if (stations != null && stations.getStations() != null && stations.getStations().size() > 0) {
                        Station station[] = stations.getStations().toArray(new Station[0]);

                        if (station.length > 0) {
                            Station received_station = station[0];

                            try {
                                checked_station.setStatus(received_station.getStatus());
                            } catch (Exception e) { }
                        }

                        // last_check is only refreshed when the server returns a non-empty list,
                        // so a failed or empty response lets the next error try again.
                        checked_station.setLast_check (now);
                        DatabaseManager.getInstance(context).station_save (checked_station);
                        refresh_listview ();
                     }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                }
            });
        }
    }

    /**
     * A reset is shown as the loading state plus a short toast.
     */
    public void resetPlayer () {
        this.playerLoading ();

        Toast.makeText(this.getApplicationContext(), getString (resources.getIdentifier("reset_player", "string", packageName)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when song names are disabled. Otherwise it stops any live thread and starts a
     * fresh one, so only one poller runs after each playback start.
     */
    public void start_thread () {
        if (! this.show_song_name) {
            return;
        }

        if (thread_name != null && thread_name.isAlive()) {
            thread_name.stop_thread ();
        }

        thread_name = null;

        thread_name = new StationsActivity.ThreadSongName ();
        thread_name.start();
    }

    /**
     * Stopping only clears the thread's flag; a thread asleep in its 60-second wait finishes that
     * wait before its loop ends.
     */
    public void stop_thread () {
        if (thread_name != null) {
            thread_name.stop_thread ();
        }

        song_name_wrapper.setVisibility(View.GONE);
        thread_name = null;
    }

    /**
     * Keeps a reference to the menu for handleIntent and wires the SearchView to this activity.
     * Three seconds later the consent item is hidden unless AdManager reports the user is in the
     * EEA; the delay gives AdManager time to decide. Errors are ignored and the menu is still
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            mMenu = menu;

            this.getMenuInflater().inflate(resources.getIdentifier("main", "menu", packageName), menu);

            SearchManager searchManager;
            SearchView searchView;
            // The searchable configuration is attached only on API 11 and above; below that the
            // compat lookup is used without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView = (SearchView) menu.findItem(resources.getIdentifier("menu_search", "id", packageName)).getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            } else {
                searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(resources.getIdentifier("menu_search", "id", packageName)));
            }

            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (! AdManager.getInstance().isInEEA()) {
                        StationsActivity.this.mMenu.findItem(resources.getIdentifier("action_consent", "id", packageName)).setVisible(false);
                    }
                }
            }, 3000);

        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Exit, sleep timer and consent are handled here; the search item returns true so that its
     * action view is the only thing to react, and every other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == resources.getIdentifier("action_exit", "id", packageName)) {
            this.exit();

            return true;
        } else if (item.getItemId() == resources.getIdentifier("action_sleep_timer", "id", packageName)) {
            Intent intent = new Intent(this, SleepTimerActivity.class);
            startActivity(intent);

            return true;
        } else if (item.getItemId() == resources.getIdentifier("action_consent", "id", packageName)) {
            this.googleConsentForm(false);

            return true;
        }

        return (item.getItemId() == resources.getIdentifier("menu_search", "id", packageName));
    }

    /**
     * The adapter reloads the current tab with the active filter, then the play listener is set
     * again on the adapter.
     */
    private void refresh_listview () {
        if (this.search_station == null || this.search_station.equals(null)) {
            this.search_station = "";
        }

        adapter.refresh_data (viewPager.getCurrentItem(), this.search_station);
        set_listview_listener ();
    }

    /**
     * Filters live on every keystroke, with no submit needed.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        this.search_station = newText;

        refresh_listview ();

        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Clears the filter and refreshes the list; returning false keeps the SearchView's own close
     * behaviour.
     */
    @Override
    public boolean onClose() {
        this.search_station = "";

        refresh_listview();

        return false;
    }

    public void runtimeEnableAutoInit() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Runs on the "update" broadcast. It first copies the values already active in remote config
     * into the database, then fetches: the cache lasts 43200 seconds (12 hours) unless developer
     * mode is on or the CONFIG_STALE preference is set, in which case it is 0 and the flag is
     * cleared. A successful fetch is activated and copied over again.
     */
    private void remote_config_fetch_values () {
        runtimeEnableAutoInit();
        remote_config_update_values ();

        long cacheExpiration = 3600 * 12; // 12 hours in seconds.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() || sharedPreferences.getBoolean("CONFIG_STALE", false)) {
            cacheExpiration = 0;
            sharedPreferences.edit().putBoolean("CONFIG_STALE", false).apply ();
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activateFetched();
                        remote_config_update_values ();
                    }
                }
            });
    }

    /**
     * Mirrors three remote parameters into DatabaseManager variables, trimmed. A value that cannot
     * be read is stored as "", which makes the parseInt in onCreate fall back to its default the
     * next time the activity starts.
     */
    private void remote_config_update_values () {
        String interstitial_frequency = "";
        try {
            interstitial_frequency = mFirebaseRemoteConfig.getString(INTERSTITIAL_FREQUENCY);
        } catch (Exception e) {}

        String interstitial_quantity = "";
        try {
            interstitial_quantity = mFirebaseRemoteConfig.getString(INTERSTITIAL_QUANTITY);
        } catch (Exception e) {}

        String domain_to_use = "";
        try {
            domain_to_use = mFirebaseRemoteConfig.getString("domain_to_use");
        } catch (Exception e) {}

        DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_FREQUENCY, interstitial_frequency.trim ());
        DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_QUANTITY, interstitial_quantity.trim());
        DatabaseManager.getInstance(context).variable_set("domain_to_use", domain_to_use.trim());
    }

    /**
     * Broadcasts on the "stations_activity" action with the same message and extra keys used by
     * this activity's own receivers, so other screens can react to it.
     */
    private void sendMessageToActivity(final String action, final String extra) {
        Intent intent = new Intent (StationsActivity.BROADCAST_SENDER);
        intent.putExtra (StationsActivity.BROADCAST_MESSAGE, action);
        intent.putExtra (StationsActivity.BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shuts the service down directly, tells other screens to close, then kills the process 250 ms
     * later so that the close broadcast has time to be delivered.
     */
    public void exit () {
        if (audioPlayerService != null) {
            audioPlayerService.onDestroy ();
        }
        this.sendMessageToActivity("close_activity", "");

        final int delay = 250; //milliseconds

        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, delay);
    }

    /**
     * Polls the song title once a minute. The request is posted to the UI thread because the
     * response handler updates views, and the first request goes out as soon as the thread starts.
     */
    public class ThreadSongName extends Thread {
        /**
         * volatile makes the stop flag written from the UI thread visible to this thread's loop
         * check.
         */
        private volatile boolean execute = true;

        public void stop_thread () {
            execute = false;
        }

        public void run(){
            while (execute) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            volley_update_song_name();
                        }
                    });

                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps running until the flag is
                    // cleared.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the loading dialog open while the interstitial loads. It waits 2 seconds, then, if a
     * request is pending, checks once a second up to 3 times; a loaded ad sets tries to -1, and
     * the decrement makes it -2, which ends the loop. The worst case is about 5 seconds.
     */
    private class GoogleConsentFormAndNoticesTask extends AsyncTask<String, Integer, Boolean> {
        protected Boolean doInBackground(String... urls) {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) { }

            if (show_interstitial) {
                int tries = 3;
                while (tries > 0) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) { }

                    try {
                        if (interstitial != null && interstitial.isLoaded()) {
                            tries = -1;
                        }
                    } catch (Exception e) {}

                    tries--;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After the wait, a user in the EEA whose consent status is UNKNOWN sees the consent
            // form, with notices chained after it; everyone else gets the notices at once.
            try {
                if (dialog_delay != null && dialog_delay.isShowing()) {
                    dialog_delay.dismiss ();
                }

                if  (AdManager.getInstance().isSetup() && AdManager.getInstance().isInEEA() && AdManager.getInstance().getUserConsentStatus() == ConsentStatus.UNKNOWN) {
                    googleConsentForm (true);
                } else {
                    volley_get_app_notices ();
                }
            } catch (Exception e) {}

            // The field is cleared even if dismissing failed, and the list listener is attached
            // only now, after the start-up wait.
            dialog_delay = null;

            set_listview_listener ();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Makes this activity the adapter's play callback; refresh_listview calls it again after each
     * data reload.
     */
    public void set_listview_listener () {
        adapter.setOnStationPlay (this);
    }

    /**
     * Fetches server notices for this app and opens one dialog per notice, so several notices
     * stack up one above another. Errors are ignored.
     */
    public void volley_get_app_notices () {
        ServiceHandler serviceHandler = new ServiceHandler();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<> ();

        serviceHandler.objectRequest(app_notices_url, Request.Method.GET, params, Notices.class, new Response.Listener<Notices>() {
            @Override
            public void onResponse(Notices notices) {
                if (notices != null && notices.getNotices() != null && notices.getNotices().length > 0) {
                    Notice notice[] = notices.getNotices();

                    for(Notice notice_obj: notice) {
                        show_notice(notice_obj);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
            }
        });
    }

    /**
     * Asks the server for the current title using the playing station's nid as "id"; with no
     * service the map stays empty and the request is still sent. A non-empty title is shown and
     * broadcast as "set_song_name", while an empty title or an error hides the song row.
     */
    public void volley_update_song_name () {
        ServiceHandler serviceHandler = new ServiceHandler ();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<String, Object> ();

        try {
            params.put("id", this.audioPlayerService.getStation().getNid ());
        } catch (Exception e) {
        }

        serviceHandler.objectRequest(song_name_url, Request.Method.GET, params, SongName.class, new Response.Listener<SongName> () {
            @Override
            public void onResponse(SongName song_name_obj) {
                if (song_name_obj != null && !song_name_obj.getName().equals("")) {
                    StationsActivity.this.song_name.setText (song_name_obj.getName());
                    StationsActivity.this.sendMessageToActivity("set_song_name", song_name_obj.getName ());

                    StationsActivity.this.song_name_wrapper.setVisibility(View.VISIBLE);
                } else {
                    StationsActivity.this.song_name_wrapper.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                StationsActivity.this.song_name_wrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reports the playing station as broken: nid plus URL-encoded name, stream URL and app name. A
     * short toast confirms success, and errors are ignored.
     */
    public void volley_notify_station_not_work () {
        ServiceHandler serviceHandler = new ServiceHandler ();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<String, Object> ();

        try {
            params.put("nid", this.audioPlayerService.getStation ().getNid ());
            params.put("name", URLEncoder.encode(this.audioPlayerService.getStation ().getName (), "UTF-8"));
            params.put("url", URLEncoder.encode(this.audioPlayerService.getStation ().getStreaming (), "UTF-8"));
            params.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
        } catch (Exception e) {
        }

        serviceHandler.objectRequest(station_bad_url, Request.Method.GET, params, Object.class, new Response.Listener<Object> () {
            @Override
            public void onResponse(Object obj) {
                Toast.makeText(StationsActivity.this.getApplicationContext(), getString (resources.getIdentifier ("notify_sent", "string", packageName)), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {}
        });
    }

    /**
     * Sends the same parameters to the "good" endpoint; playerStarted calls it on each successful
     * start, and the response is ignored.
     */
    public void notify_station_is_right () {
        ServiceHandler serviceHandler = new ServiceHandler ();
        serviceHandler.addHeader("Content-Type", "Application/json");
        Map<String, Object> params = new ArrayMap<String, Object> ();

        try {
            params.put("nid", this.audioPlayerService.getStation ().getNid ());
            params.put("name", URLEncoder.encode(this.audioPlayerService.getStation ().getName (), "UTF-8"));
            params.put("url", URLEncoder.encode(this.audioPlayerService.getStation ().getStreaming (), "UTF-8"));
            params.put("app", URLEncoder.encode(static_app_name, "UTF-8"));
        } catch (Exception e) {
        }

        serviceHandler.objectRequest(station_good_url, Request.Method.GET, params, Object.class, new Response.Listener<Object> () {
            @Override
            public void onResponse(Object obj) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {}
        });
    }

    /**
     * Builds and loads the consent form and shows it once it has loaded. The chosen status is
     * saved in AdManager on close. show_notices is true only on the start-up path, so that the
     * notices follow the form; the menu entry passes false.
     */
    public void googleConsentForm(final boolean show_notices) {
        consentForm = new ConsentForm.Builder(this, AdManager.getInstance().getPrivacyURLBuilding())
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    showConsentForm ();
                }

                @Override
                public void onConsentFormOpened() {}

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    AdManager.getInstance().setUserConsentStatus (consentStatus);

                    if (show_notices) {
                        volley_get_app_notices();
                    }
                }

                @Override
                public void onConsentFormError(String errorDescription) {}
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build();
        consentForm.load();
    }

    /**
     * Guards against showing the form twice, or before it has been built.
     */
    public void showConsentForm() {
        if (consentForm != null && !consentForm.isShowing()) {
            consentForm.show();
        }
    }
}
