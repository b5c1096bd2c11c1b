/*
 * Shows a single radio station and lets the user control its playback. After a short delay it
 * loads the station from the local database and fills in the logo, the name, the current song and
 * an optional details popup. Play, stop, favourite and exit commands never touch the player
 * directly: they go out as local broadcasts with action "station_activity". Player status comes
 * back through two local receivers that switch the play/stop icon, the spinner and the song-name
 * views and keep is_playing in step. The screen also shows either a banner or a native ad, each
 * falling back once to the other, and offers the ads consent form from the menu.
 */
package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.LazyBitmapManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.util.List;

/**
 * One onClick handles every button. It dispatches by comparing the clicked view's id with ids that
 * are looked up by name at runtime.
 */
public class StationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the application context rather than the activity, and is used for the database and ad
     * manager calls. Dialogs and popups use the activity itself.
     */
    private Context context;
    /**
     * Every layout, view id, string, menu and anim in this class is resolved by name through
     * resources.getIdentifier with packageName, not through generated R constants. A name that
     * does not exist resolves to 0.
     */
    private Resources resources;
    private String packageName;
    /**
     * Kept so that the delayed task in onCreateOptionsMenu can reach the consent item after the
     * menu has been inflated.
     */
    private Menu mMenu;

    // AdMob
    private boolean ads_is_test_device;
    /**
     * Set from the database variable "inline_adaptive_banners". "1" means banner first with an
     * inline adaptive size; any other value means native ad first, with an anchored adaptive
     * banner as the fallback.
     */
    private boolean inline_adaptive_banners;
    /**
     * The current banner, if there is one. load_normal_ad replaces it, and load_ad and onDestroy
     * destroy it.
     */
    private AdView adView;
    private LinearLayout layout_ads;
    /**
     * Container for the native ad view that load_native_adv_ad inflates. It is shown only while a
     * native ad is on screen.
     */
    private FrameLayout nativeFrameLayout;
    private ConsentForm consentForm;
    /**
     * BROADCAST_SENDER is the action of every outgoing broadcast and also the extra sent with
     * "alter_notification" in onResume. MESSAGE and EXTRA are the intent extra keys that both
     * receivers read.
     */
    public static final String BROADCAST_SENDER = "station_activity",BROADCAST_MESSAGE = "message",BROADCAST_EXTRA = "extra";
    /**
     * receiver_service listens on "audio_player_service" and receiver_activity on
     * "stations_activity". Both are registered at the end of onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver_service,receiver_activity;
    /**
     * Database key of the shown station, read from the "station_nid" intent extra in init.
     */
    private int station_nid;
    /**
     * Copied from the loaded Station in init. station_favorite holds "Y" or "N". An empty
     * station_logo means there is no embedded image and the logo is fetched lazily instead.
     */
    private String station_name,station_logo,station_logo_url_webp,station_favorite,station_description,
                   station_frequency,station_website,station_facebook;

    /**
     * String resource ids of icon-font glyphs. They are shown through TextView.setText(int) and
     * render only with the icon typefaces set in onCreate.
     */
    private int icon_play,icon_stop,icon_heart;
    private ImageView img_radio_logo,img_radio_logo2;
    private TextView txt_radio_name,txt_radio_name2,txt_song_name,btn_action,btn_more,btn_favorite,icon_song_name2,
            txt_song_name2;
    private ProgressBar pb_loading;
    /**
     * same_station is true when the screen opens for the station that is already playing, and then
     * init sends no play command. is_playing decides whether btnAction sends "stop" or "play".
     */
    private boolean same_station,is_playing;
    private Typeface typefaceRegular,typefaceBold,typefaceFA5Brands,typefaceFA5Regular,
            typefaceFA5Solid,typefaceItalic;
    /**
     * Inflated once in onCreate and reused by every PopupWindow that btnMore creates, so the
     * details filled in by init persist across openings.
     */
    private View popupView;
    private LinearLayout container_extra_info;
    private Button btn_close;
    private TextView txt_long_description,txt_frequency,txt_website,txt_facebook,icon_frequency;
    private TextView btn_website,btn_facebook;
    private LinearLayout layout_frequency,layout_website,layout_facebook;
    private RelativeLayout top_bar;
    private Animation animation_slide_open,animation_slide_close;
    private boolean extra_info_status;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.resources = this.getResources();
        this.packageName = this.getPackageName();

        this.context = getApplicationContext();
        // The database must be initialised before getInstance is called below and in init.
        DatabaseManager.init(this.context);

        // The content view has to be set before the findViewById calls that follow, or they return
        // null.
        setContentView(this.resources.getIdentifier("activity_station", "layout",
                this.packageName));

        this.img_radio_logo = findViewById(this.resources.getIdentifier("imgRadioLogo", "id", this.packageName));
        this.txt_radio_name = findViewById(this.resources.getIdentifier("txtRadioName", "id", this.packageName));
        this.txt_song_name = findViewById(this.resources.getIdentifier("textSongName", "id", this.packageName));
        this.btn_action = findViewById(this.resources.getIdentifier("btnAction", "id", this.packageName));
        this.btn_more = findViewById(this.resources.getIdentifier("btnMore", "id", this.packageName));
        this.btn_favorite = findViewById(this.resources.getIdentifier("btnFavorites", "id", this.packageName));
        this.pb_loading = findViewById(this.resources.getIdentifier("loading_station", "id", this.packageName));
        this.layout_ads = findViewById(this.resources.getIdentifier("layout_ads", "id", this.packageName));
        this.nativeFrameLayout = findViewById(this.resources.getIdentifier("fl_adplaceholder", "id", this.packageName));

        this.icon_heart = this.resources.getIdentifier("fa_icon_heart", "string", this.packageName);
        this.icon_play = this.resources.getIdentifier("fa_icon_play", "string", this.packageName);
        this.icon_stop = this.resources.getIdentifier("fa_icon_stop", "string", this.packageName);

        this.typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Regular.ttf");
        this.typefaceBold    = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-Bold.ttf");
        this.typefaceItalic  = Typeface.createFromAsset(getAssets(), "fonts/OpenSans/OpenSans-RegularItalic.ttf");

        this.typefaceFA5Brands  = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeBrands.otf");
        this.typefaceFA5Regular = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeRegular.otf");
        this.typefaceFA5Solid   = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome5/FontAwesome5FreeSolid.otf");

        this.animation_slide_open = AnimationUtils.loadAnimation(this.context,
                this.resources.getIdentifier("slide_open", "anim", this.packageName));
        this.animation_slide_close = AnimationUtils.loadAnimation(this.context,
                this.resources.getIdentifier("slide_close", "anim", this.packageName));

        this.top_bar = findViewById(this.resources.getIdentifier("top_bar", "id", this.packageName));

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent so that its child views exist before any popup is shown. This
        // lets init fill them even if the user never opens the popup.
        this.popupView = inflater.inflate(this.resources.getIdentifier("popup_station_details", "layout", this.packageName), null);
        this.container_extra_info    = popupView.findViewById(this.resources.getIdentifier("containerExtraInfo", "id", this.packageName));
        this.icon_song_name2 = popupView.findViewById(this.resources.getIdentifier("iconSongName2", "id", this.packageName));
        this.img_radio_logo2 = popupView.findViewById(this.resources.getIdentifier("imgRadioLogo2", "id", this.packageName));
        this.txt_radio_name2 = popupView.findViewById(this.resources.getIdentifier("txtRadioName2", "id", this.packageName));
        this.txt_song_name2  = popupView.findViewById(this.resources.getIdentifier("textSongName2", "id", this.packageName));
        this.txt_long_description = popupView.findViewById(this.resources.getIdentifier("txtLongDescription", "id", this.packageName));
        this.txt_frequency        = popupView.findViewById(this.resources.getIdentifier("txtFrequency", "id", this.packageName));
        this.txt_website          = popupView.findViewById(this.resources.getIdentifier("txtWebSite", "id", this.packageName));
        this.txt_facebook         = popupView.findViewById(this.resources.getIdentifier("txtFacebook", "id", this.packageName));
        this.btn_website          = popupView.findViewById(this.resources.getIdentifier("btnWebSite", "id", this.packageName));
        this.btn_facebook         = popupView.findViewById(this.resources.getIdentifier("btnFacebook", "id", this.packageName));
        this.icon_frequency       = popupView.findViewById(this.resources.getIdentifier("iconFrequency", "id", this.packageName));
        this.layout_frequency     = popupView.findViewById(this.resources.getIdentifier("containerFrequency", "id", this.packageName));
        this.layout_website       = popupView.findViewById(this.resources.getIdentifier("containerWebSite", "id", this.packageName));
        this.layout_facebook      = popupView.findViewById(this.resources.getIdentifier("containerFacebook", "id", this.packageName));
        this.btn_close            = popupView.findViewById(this.resources.getIdentifier("btnClose", "id", this.packageName));

        // setText(int) loads these glyph strings. The favourite heart starts in the regular
        // (outline) face, and set_favorite_image swaps it to solid when the station is a
        // favourite.
        this.btn_favorite.setText(this.icon_heart);
        this.btn_action.setText(this.icon_play);

        this.txt_radio_name.setTypeface(this.typefaceBold);

        this.btn_action.setTypeface(this.typefaceFA5Solid);
        this.btn_more.setTypeface(this.typefaceFA5Solid);

        this.btn_facebook.setTypeface(this.typefaceFA5Brands);
        this.icon_frequency.setTypeface(this.typefaceFA5Solid);
        this.btn_website.setTypeface(this.typefaceFA5Solid);
        this.btn_favorite.setTypeface(this.typefaceFA5Regular);

        this.icon_song_name2.setTypeface(this.typefaceFA5Solid);

        this.btn_action.setOnClickListener(this);
        this.btn_more.setOnClickListener(this);
        this.btn_website.setOnClickListener(this);
        this.btn_facebook.setOnClickListener(this);
        this.txt_website.setOnClickListener(this);
        this.txt_facebook.setOnClickListener(this);
        this.btn_favorite.setOnClickListener(this);

        this.txt_song_name.setOnClickListener(this);
        this.txt_song_name2.setOnClickListener(this);
        this.icon_song_name2.setOnClickListener(this);

        // The song-name views, including the popup copies, stay hidden until a "set_song_name"
        // message arrives on receiver_activity.
        this.txt_song_name.setVisibility(View.GONE);
        this.txt_song_name2.setVisibility(View.GONE);
        this.icon_song_name2.setVisibility(View.GONE);

        // Set default values
        this.is_playing = true;
        // The real same_station value is read from the intent in init. is_playing starts true
        // because the station is either already playing or about to be started by init, so the
        // first tap on btnAction sends "stop".
        this.same_station = true;

        this.inline_adaptive_banners = false;
        // A stored "1" turns on inline banners. A missing variable falls back to "0", which gives
        // the native-first path.
        if (DatabaseManager.getInstance(this.context).variable_get("inline_adaptive_banners", "0").equals("1")) {
            this.inline_adaptive_banners = true;
        }

        // init runs 500 ms later on the main thread. The receivers registered below are already
        // live by then, so status messages can arrive before the station data is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        //BROADCAST
        this.receiver_service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status codes from the player service are mapped to the UI handlers. "1" means
                // loading, "2" started, "3" stopped, "4" error and "5" reset. Any other message is
                // ignored.
                switch (intent.getStringExtra(StationActivity.BROADCAST_MESSAGE)) {
                    case "1":
                        playerLoading();
                        break;
                    case "2":
                        playerStarted();
                        break;
                    case "3":
                        playerStopped();
                        break;
                    case "4":
                        playerException();
                        break;
                    case "5":
                        resetPlayer();
                        break;
                    case "player_stopped_by_sleep":
                        playerStoppedBySleep();
                        break;
                }
            }
        };

        this.receiver_activity = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getStringExtra(BROADCAST_MESSAGE)) {
                    case "set_song_name":
                        // The same song text goes to the main view and to the popup copy. The
                        // music icon exists only in the popup.
                        String song_name = intent.getStringExtra(BROADCAST_EXTRA);
                        txt_song_name.setText(song_name);
                        txt_song_name2.setText(song_name);
                        txt_song_name.setVisibility(View.VISIBLE);
                        txt_song_name2.setVisibility(View.VISIBLE);
                        icon_song_name2.setVisibility(View.VISIBLE);
                        break;
                    case "player_stopped":
                        playerStopped();
                        break;
                    case "exception_show_dialog":
                        exception_show_dialog();
                        break;
                    case "close_activity":
                        finish();
                        break;
                }
            }
        };

        // Both receivers listen through LocalBroadcastManager, so only broadcasts from inside this
        // app reach them. They stay registered while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_service,
                new IntentFilter("audio_player_service"));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_activity,
                new IntentFilter("stations_activity"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        getMenuInflater().inflate(this.resources.getIdentifier("activity_station_menu", "menu",
                this.packageName), menu);
        // The check runs one second later, after init's 500 ms task, which sets up AdManager if
        // needed. Outside the EEA the consent item is hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AdManager.getInstance().isInEEA()) {
                    mMenu.findItem(resources.getIdentifier("action_consent", "id",
                            packageName)).setVisible(false);
                }
            }
        }, 1000);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==
                this.resources.getIdentifier("station_action_exit", "id", this.packageName)) {
            // Exit does not finish this activity here. It only broadcasts "exit" for whatever
            // handles the station_activity action.
            sendMessageToActivity("exit", "");
            return true;
        } else if (item.getItemId() ==
                this.resources.getIdentifier("action_sleep_timer", "id", this.packageName)) {
            Intent intent = new Intent(this, SleepTimerActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() ==
                this.resources.getIdentifier("action_consent", "id", this.packageName)) {
            // The form is built and loaded asynchronously and appears when its onConsentFormLoaded
            // callback fires.
            googleConsentForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.adView != null) {
            this.adView.resume();
        }

        // Tells the listener that this screen is now in front. The song-name click sends
        // "song_name_activity" before opening the browser screen.
        sendMessageToActivity("alter_notification", BROADCAST_SENDER);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the banner releases its resources. The receivers are then removed so that no
        // late status message reaches the finished activity.
        if (this.adView != null) {
            this.adView.destroy();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_service);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_activity);

    }

    //CLICKS
    public void onClick(View v) {
        //ACTION PLAY/STOP
        if (v.getId() == this.resources.getIdentifier("btnAction", "id", this.packageName)) {
            // Stop updates the UI at once through playerStopped instead of waiting for status "3".
            // Play shows the spinner and the stop icon until status "2" clears the spinner.
            if (this.is_playing) {
                sendMessageToActivity("stop", "");
                playerStopped();
                this.is_playing = false;
                this.txt_song_name.setVisibility(View.GONE);
                this.txt_song_name2.setVisibility(View.GONE);
                this.icon_song_name2.setVisibility(View.GONE);
            } else {
                sendMessageToActivity("play", "");
                playerLoading();
                this.is_playing = true;
            }

        }
        //ADD TO FAVORITES
        else if (v.getId() == this.resources.getIdentifier("btnFavorites", "id", this.packageName)) {
            // null or "Y" becomes "N", and "N" becomes "Y". The heart is redrawn locally, and
            // "change_favorite" asks the listener to store the change. No station id is sent with
            // it.
            this.station_favorite = this.station_favorite == null || this.station_favorite.equals("Y") ? "N" : "Y";
            set_favorite_image();
            sendMessageToActivity("change_favorite", "");
        }
        //SONG NAME
        else if (v.getId() == this.resources.getIdentifier("textSongName", "id", this.packageName)
                || v.getId() == this.resources.getIdentifier("textSongName2", "id", this.packageName)
                || v.getId() == this.resources.getIdentifier("iconSongName2", "id", this.packageName)) {
            // The term is always read from the main song view, even when the popup copy was
            // tapped, because both hold the same text. An empty or whitespace-only term opens
            // nothing.
            String search_term = this.txt_song_name.getText().toString();
            if (search_term == null)
                return;

            search_term = search_term.trim();
            if (search_term.equals("")) {
                return;
            }

            sendMessageToActivity("alter_notification", "song_name_activity");

            Intent i = new Intent(this, BrowserActivity.class);
            i.putExtra("song_name", search_term);
            startActivity(i);
        }
        //WEB SITE
        else if (v.getId() == this.resources.getIdentifier("btnWebSite", "id", this.packageName)
                || v.getId() == this.resources.getIdentifier("txtWebSite", "id", this.packageName)) {
            // Opens the stored URL with ACTION_VIEW. If no app can handle it, the exception is
            // caught and the tap does nothing.
            if (this.station_website == null || station_website.equals(""))
                return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.station_website));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {

            }
        }
        //FACEBOOK
        else if (v.getId() == this.resources.getIdentifier("btnFacebook", "id", this.packageName)
                || v.getId() == this.resources.getIdentifier("txtFacebook", "id", this.packageName)) {
            // Same handling as the website link, using the stored Facebook URL.
            if (this.station_facebook == null || station_facebook.equals(""))
                return;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.station_facebook));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {

            }
        }
        //CLICK MORE...
        else if (v.getId() == this.resources.getIdentifier("btnMore", "id", this.packageName)) {

            // A new full-screen, focusable window is created on every tap and reuses the single
            // popupView.
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            // show the popup centered on the screen
            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

            // The close listener is replaced on each opening so that it dismisses the current
            // window rather than one from an earlier tap.
            this.btn_close.setOnClickListener(null);
            this.btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            // Any touch on the popup's root view dismisses it too. Returning true consumes the
            // touch.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    return true;
                }
            });
        }
    }

    //DATA LOAD
    public void init() {

        Intent i = getIntent();

        try {
            // A missing extras bundle, or a station the database cannot supply, throws here. The
            // catch then closes this screen, opens StationsActivity and skips the rest of init.
            this.station_nid = i.getExtras().getInt("station_nid");
            this.same_station = i.getExtras().getBoolean("same_station");

            Station station = DatabaseManager.getInstance(this.context).station_load(this.station_nid);

            this.station_name = station.getName();
            this.station_logo = station.getImagen();
            this.station_logo_url_webp = station.getLogo_webp();
            this.station_favorite = station.getFavorite();
            this.station_description = station.getLong_description();
            this.station_frequency = station.getFrequency();
            this.station_website = station.getWebsite();
            this.station_facebook = station.getFacebook();

        } catch (Exception e) {
            finish();
            Intent intent = new Intent(this, StationsActivity.class);
            startActivity(intent);
            return;
        }

        set_favorite_image();

        // A non-empty logo is Base64 image data from the database, decoded once and shared by both
        // image views. An empty logo makes LazyBitmapManager load a WEBP image by station id for
        // each view.
        if (!this.station_logo.equals("")) {
            byte[] decodedString = Base64.decode(this.station_logo, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            this.img_radio_logo.setImageBitmap(b);
            this.img_radio_logo.setBackgroundColor(0x00000000);

            this.img_radio_logo2.setImageBitmap(b);
            this.img_radio_logo2.setBackgroundColor(0x00000000);
        } else {
            LazyBitmapManager.getInstance().loadStationBitmap(this.station_nid, this.img_radio_logo, Bitmap.CompressFormat.WEBP);
            LazyBitmapManager.getInstance().loadStationBitmap(this.station_nid, this.img_radio_logo2, Bitmap.CompressFormat.WEBP);
        }

        this.txt_radio_name.setText(this.station_name);
        this.txt_radio_name2.setText(this.station_name);

        if (this.station_description != null)
        {
            // The long description is stored as HTML and rendered with Html.fromHtml.
            this.txt_long_description.setText(Html.fromHtml(this.station_description));
        }

        if (this.station_frequency != null)
        {
            this.txt_frequency.setText(this.station_frequency);
        }

        // For the same station the player is already running, so only the stop icon is shown.
        // Otherwise the loading state is shown first and then "play" is broadcast.
        if (this.same_station) {
            this.pb_loading.setVisibility(View.INVISIBLE);
            this.btn_action.setText(this.icon_stop);
        } else {
            playerLoading();
            sendMessageToActivity("play", "");
        }

        // With all four details empty, the More button is hidden. Otherwise only the empty
        // sections of the popup are hidden. For example, with only a frequency set, the popup
        // shows just the frequency row.
        if (
                (this.station_description == null || this.station_description.equals("")) &&
                        (this.station_frequency == null || this.station_frequency.equals("")) &&
                        (this.station_website == null || this.station_website.equals("")) &&
                        (this.station_facebook == null || this.station_facebook.equals(""))
                ) {
            this.btn_more.setVisibility(View.GONE);
        } else {
            if (this.station_description == null || this.station_description.equals(""))
                this.txt_long_description.setVisibility(View.GONE);

            if (this.station_frequency == null || this.station_frequency.equals(""))
                this.layout_frequency.setVisibility(View.GONE);

            if (this.station_website == null || this.station_website.equals(""))
                this.layout_website.setVisibility(View.GONE);

            if (this.station_facebook == null || this.station_facebook.equals(""))
                this.layout_facebook.setVisibility(View.GONE);

        }

        // Reset here; a consent form is only created later from the menu.
        this.consentForm = null;

        // AdManager is set up once. Its test-device flag is read before load_ad because
        // load_native_adv_ad picks the ad unit name from it.
        if (!AdManager.getInstance().isSetup()) {
            AdManager.getInstance().init(this.context, this.resources, this.packageName);
        }

        this.ads_is_test_device = AdManager.getInstance().isATestDevice();

        load_ad();
    }

    private void sendMessageToActivity(String message, String extra) {
        // Sent with the action "station_activity", which neither receiver here listens to, so the
        // messages sent from this screen never reach its own receivers. The literal keys match
        // BROADCAST_MESSAGE and BROADCAST_EXTRA.
        Intent intent = new Intent(BROADCAST_SENDER);
        intent.putExtra("message", message);
        intent.putExtra("extra", extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //PLAYER STATUS EVENTS
    public void playerLoading() {
        // Shows the spinner with the stop icon. is_playing is left unchanged.
        this.pb_loading.setVisibility(View.VISIBLE);
        this.btn_action.setText(this.icon_stop);
    }

    /**
     * Reports the start back on station_activity as "player_started" after clearing the spinner.
     */
    public void playerStarted() {
        this.is_playing = true;
        this.pb_loading.setVisibility(View.INVISIBLE);
        this.btn_action.setText(this.icon_stop);
        sendMessageToActivity("player_started", "");
    }

    /**
     * Resets every playback view to the stopped look and reports "player_stopped" on the outgoing
     * action.
     */
    public void playerStopped() {
        this.is_playing = false;
        this.pb_loading.setVisibility(View.INVISIBLE);
        this.btn_action.setText(this.icon_play);
        this.txt_song_name.setVisibility(View.GONE);
        this.txt_song_name2.setVisibility(View.GONE);
        this.icon_song_name2.setVisibility(View.GONE);
        sendMessageToActivity("player_stopped", "");
    }

    /**
     * Handled like a normal stop, with a long toast explaining that the sleep timer ended
     * playback.
     */
    public void playerStoppedBySleep() {
        playerStopped();
        Toast.makeText(getApplicationContext(), getString(this.resources.
                getIdentifier("player_stopped_by_sleep", "string", this.packageName)),Toast.LENGTH_LONG).show();
    }

    /**
     * A player error is shown to the user as a plain stop.
     */
    public void playerException() {
        this.is_playing = false;
        playerStopped();
    }

    /**
     * Shows the loading state with a short toast while the player restarts. is_playing stays as it
     * was.
     */
    public void resetPlayer() {
        playerLoading();
        Toast.makeText(getApplicationContext(), getString(this.resources.
                        getIdentifier("reset_player", "string", this.packageName)),Toast.LENGTH_SHORT).show();
    }

    //LOAD FAVORITE IMAGE
    public void set_favorite_image() {
        // Expects station_favorite to have been set by init or onClick. "Y" gives the solid
        // (filled) heart and any other value the regular outline.
        this.btn_favorite.setTypeface(this.station_favorite.equals("Y") ? this.typefaceFA5Solid : this.typefaceFA5Regular);
    }

    //EXCEPTION REPORT
    public void exception_show_dialog() {
        // Not cancelable, so the user must choose. Notify broadcasts "notify_bad"; Continue only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getString(resources.getIdentifier("could_not_be_reproduced_report", "string", packageName)))
                .setCancelable(false)
                .setPositiveButton(resources.getString(resources.getIdentifier("notify", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendMessageToActivity("notify_bad", "");
                    }
                }).setNegativeButton(resources.getString(resources.getIdentifier("_continue", "string", packageName)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the ad because the adaptive banner size depends on the current width and
        // orientation.
        load_ad();
    }

    private DisplayMetrics get_screen_size()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    private int get_screen_width()
    {
        return get_screen_size().widthPixels;
    }

    private int get_screen_height()
    {
        return get_screen_size().heightPixels;
    }

    private AdSize get_ad_size()
    {
        // Selects the inline size or the anchored size according to inline_adaptive_banners.
        if (this.inline_adaptive_banners)
        {
            return get_ad_size_inline_adaptive_banners();
        }
        else
        {
            return get_ad_size_adaptive_banners();
        }
    }

    private AdSize get_ad_size_adaptive_banners()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Converts the screen width to dp. For example, 1080 px at density 2.625 gives 411 dp, and
        // the anchored adaptive banner is sized for that width.
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private AdSize get_ad_size_inline_adaptive_banners()
    {
        // Inline adaptive banners always request a fixed 320 dp width, whatever the screen size.
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, 320);
    }

    public void load_ad() {

        try {
            // Any exception in this block is caught and ignored, which simply leaves the screen
            // without a new ad.
            MobileAds.initialize(this, getString(this.resources.getIdentifier("admob_app_id", "string", this.packageName)));

            // The native slot is hidden and the old banner removed and destroyed before a new
            // load, so repeated loads such as rotations never stack banners.
            if (this.nativeFrameLayout != null) {
                this.nativeFrameLayout.setVisibility(View.GONE);
            }

            if (this.adView != null) {
                this.adView.setVisibility(View.GONE);
                this.layout_ads.removeView(this.adView);
                this.adView.destroy();
            }

            // true allows exactly one fallback. The first loader passes true, and on failure it
            // calls the other loader with false, which does not fall back again. For example, in
            // inline mode a failed banner leads to a native attempt, and if that fails too no ad
            // is shown.
            boolean set_load_normal_ad_onAdFailedToLoad = true;

            if (this.inline_adaptive_banners) {
                load_normal_ad(set_load_normal_ad_onAdFailedToLoad);
            } else {
                load_native_adv_ad(set_load_normal_ad_onAdFailedToLoad);
            }

        } catch (Exception e) {

        }
    }

    public void load_normal_ad(final boolean reload) {
        // The size comes from get_ad_size, so it follows inline_adaptive_banners.
        AdSize adSize = get_ad_size();
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(this.resources.getIdentifier("ad_unit_id", "string", this.packageName)));
        this.adView.setAdSize(adSize);
        // The banner is added hidden. onAdLoaded makes it visible and hides the native slot so
        // that only one ad type shows.
        this.layout_ads.addView(this.adView);
        this.adView.setVisibility(View.GONE);
        this.adView.loadAd(AdManager.getInstance().getAdRequest());
        this.adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                layout_ads.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                nativeFrameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (reload) {
                    load_native_adv_ad(false);
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }

    public void load_native_adv_ad(final boolean reload) {
        // The ad unit name depends on ads_is_test_device, which init sets before load_ad runs.
        String unified_ad_unit_id = getString(this.resources.getIdentifier(
                (this.ads_is_test_device ? "admob_nat_adv_test" : "admob_nat_adv"), "string",
                this.packageName));

        AdLoader.Builder builder = new AdLoader.Builder(this, unified_ad_unit_id);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                UnifiedNativeAdView adView;
                boolean using_icon;
                // The layout is picked by whether the ad has an icon. using_icon tells
                // populateUnifiedNativeAdView to use the icon or the first large image.
                if (unifiedNativeAd.getIcon() == null) {
                    adView = (UnifiedNativeAdView) getLayoutInflater().inflate(resources.
                            getIdentifier("ad_unified", "layout", packageName), null);
                    using_icon = false;
                } else {
                    adView = (UnifiedNativeAdView) getLayoutInflater().inflate(resources.
                            getIdentifier("ad_unified_with_icon", "layout", packageName), null);
                    using_icon = true;
                }
                populateUnifiedNativeAdView(unifiedNativeAd, adView, using_icon);
                // Hides the banner container and replaces any earlier native view, so only the
                // newest native ad is displayed.
                layout_ads.setVisibility(View.GONE);
                nativeFrameLayout.removeAllViews();
                nativeFrameLayout.addView(adView);
                nativeFrameLayout.setVisibility(View.VISIBLE);
            }

        });

        // The same single fallback as the banner: on failure with reload true, a banner is tried
        // once with reload false.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (reload) {
                    load_normal_ad(false);
                }
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        adLoader.loadAd(AdManager.getInstance().getAdRequest());
    }

    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, boolean using_icon) {
        // Uses the icon in icon mode. Otherwise it takes the first image from the list, or null
        // when the list is empty, which hides the image view.
        NativeAd.Image img;
        if (using_icon) {
            img = nativeAd.getIcon();
        } else {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                img = images.get(0);
            } else {
                img = null;
            }
        }

        // Each asset is bound in its own try block, so a missing view or asset hides only that one
        // view and the rest of the ad still shows.
        try {
            adView.setIconView(adView.
                    findViewById(this.resources.getIdentifier("ad_icon", "id", this.packageName)));
            if (img == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(img.getDrawable());
            }
        } catch (Exception e) {
            adView.getIconView().setVisibility(View.GONE);
        }

        try {
            adView.setHeadlineView(adView.
                    findViewById(this.resources.getIdentifier("ad_headline", "id", this.packageName)));
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        } catch (Exception e) {
            adView.getHeadlineView().setVisibility(View.GONE);
        }

        try {
            adView.setBodyView(adView.
                    findViewById(this.resources.getIdentifier("ad_body", "id", this.packageName)));
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        } catch (Exception e) {
            adView.getBodyView().setVisibility(View.GONE);
        }

        try {
            adView.setCallToActionView(adView.
                    findViewById(this.resources.getIdentifier("ad_cta", "id", this.packageName)));
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        } catch (Exception e) {
            adView.getCallToActionView().setVisibility(View.GONE);
        }

        try {
            adView.setStarRatingView(adView.
                    findViewById(this.resources.getIdentifier("ad_rating_bar", "id", this.packageName)));
            ((RatingBar) adView.getStarRatingView()).setRating(Float.parseFloat(nativeAd.getStarRating().toString()));
        } catch (Exception e) {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        try {
            adView.setPriceView(adView.findViewById(this.resources.getIdentifier("ad_price", "id", this.packageName)));
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        } catch (Exception e) {
            adView.getPriceView().setVisibility(View.GONE);
        }

        // Registers the ad with its view after every asset view has been assigned.
        adView.setNativeAd(nativeAd);
    }

    public void googleConsentForm() {

        // The form uses AdManager's privacy URL and offers both personalized and non-personalized
        // ads. The load is asynchronous, and onConsentFormLoaded shows the form.
        this.consentForm = new ConsentForm.Builder(this, AdManager.getInstance().
                getPrivacyURLBuilding())
                .withListener(new ConsentFormListener() {

                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        showConsentForm();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Consent form was closed.
                        AdManager.getInstance().setUserConsentStatus(consentStatus);

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        this.consentForm.load();
    }

    public void showConsentForm() {

        // Does nothing if no form was built, and skips show when the form is already on screen.
        if (this.consentForm == null)
            return;

        if (!this.consentForm.isShowing()) {
            this.consentForm.show();
        }
    }

}
