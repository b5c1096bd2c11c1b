package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BrowserActivity extends AppCompatActivity {

    private WebView browser;
    private LinearLayout layout_ads;

    private BroadcastReceiver receiver_activity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog dialog;
    // lang packages
    private Resources resources;
    private String packageName;
    private String[] external_links;
    private GoogleApiClient client;
    private String page_url;

    /**
     * Fallback that closes the loading dialog when a page never reports finishing. onPageStarted
     * queues message 0 on this handler five seconds after every page start.
     */
    private Handler closeDialogHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        packageName = getPackageName();
        // Resources are looked up by name at runtime, so each name must exist in this package.
        setContentView(resources.getIdentifier("activity_browser", "layout", packageName));

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        start_dialog();

        external_links = resources.getStringArray(resources.getIdentifier("external_links", "array", packageName));

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        String song = extras.getString("song_name");
        // Without a song name no search URL can be built, so the screen closes before the browser
        // or receiver is set up.
        if(song == null) {
            finish();
            return;
        }
        try {
            // Encoding keeps the song text from breaking the query; "&" becomes "%26" and spaces
            // become "+". The fallback only swaps spaces.
            song = URLEncoder.encode(song, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            song = song.replaceAll(" ", "+");
        }

        page_url = getString(resources.getIdentifier("search_url", "string", packageName));
        // The search_url resource must contain "#replace_string#". It is replaced by the encoded
        // name followed by "&nota=1&", so "Blue Moon" becomes "Blue+Moon&nota=1&".
        page_url = page_url.replace("#replace_string#", song + "&nota=1&");

        browser = findViewById(resources.getIdentifier("webView1", "id", packageName));
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        browser.setWebViewClient(new MyBrowser());
        browser.loadUrl(page_url);
        browser.canGoBack();

        receiver_activity = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receiver_intent) {
                // call a method with arguments to process the data received
                String msg = receiver_intent.getStringExtra("message");
                switch (msg){
                    case "close_activity":
                        finish();
                        break;
                }
            }
        };

        // A "close_activity" message on "stations_activity" closes this browser. The receiver is
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver_activity, new IntentFilter("stations_activity"));

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        try {
            // enable the up button in the title, back arrow
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
    }

    /** Method to control codes when activity goes to background
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Browser Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app deep link URI is correct.
                Uri.parse(getString(resources.getIdentifier("app_url_parser", "string", packageName)))
        );
        // Connect comes before start. onStop calls end before disconnect, so each indexing view is
        // closed on a live client.
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW, // TODO: choose an action type.
                "Browser Page", // TODO: Define a title for the content shown.
                // TODO: If you have web page content that matches this app activity's content,
                // make sure this auto-generated web page URL is correct.
                // Otherwise, set the URL to null.
                Uri.parse("http://host/path"),
                // TODO: Make sure this auto-generated app deep link URI is correct.
                Uri.parse(getString(resources.getIdentifier("app_url_parser", "string", packageName)))
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }


    /** Method to control codes when restoring from background*/
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Method to unregister the broadcast listener
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending dismiss messages are dropped and the dialog closed before the activity goes
        // away, so no window is left attached to a finished activity.
        closeDialogHandler.removeMessages(0);
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver_activity);
    }

    /** Inflates the browser menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(resources.getIdentifier("browser_menu", "menu", packageName), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == resources.getIdentifier("close_browser", "id", packageName)) {
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) { // only for the home option
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to handle configuration changes of the app
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history. Only when there is nothing to go back to
        // does it fall through to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        String url = browser.getUrl();
        // Back on the first search page, or when nothing has loaded yet, leaves the screen instead
        // of stepping back through the page.
        if(url == null || page_url.equals(url)) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private class MyBrowser extends WebViewClient {
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;
        private int webViewPreviousState;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // add tracking to the actual page
            webViewPreviousState = PAGE_STARTED;
            add_tracking(PAGE_STARTED, url);

            if(dialog == null)
                start_dialog();
            if(!dialog.isShowing())
                dialog.show();
            // Each page start queues another dismiss five seconds later, so several can be pending
            // at once. onDestroy clears them all with removeMessages(0).
            closeDialogHandler.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The dialog is dismissed only once a start has been recorded for this client.
            if(webViewPreviousState == PAGE_STARTED && dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // load a custom page error and alert the user
            browser.loadUrl("file:///android_asset/Page_Not_found.html");
            AlertDialog.Builder alert = new AlertDialog.Builder(BrowserActivity.this);
            alert.setMessage(getString(resources.getIdentifier("internet_required", "string", packageName)))
                    .setCancelable(false)
                    .setPositiveButton(getString(resources.getIdentifier("try_again", "string", packageName)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // reload the page
                            browser.loadUrl(page_url);
                        }
                    })
                    .setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // kill the app process
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            alert.create().show();
        }

    }

    /**
     * Logs a select_content event. The step code becomes item_id and the page URL becomes
     * item_name.
     */
    public void add_tracking(int localization, String item_id) {
        Bundle params = new Bundle();
        params.putString("location", "browser activity"); // screen
        params.putString("item_category", "ui_action"); // user action to the step or problem
        params.putString("origin", "open browser"); // used for checkout process or steps
        params.putString("item_id", String.valueOf(localization)); // equal Button Id
        params.putString("item_name", item_id); // screen or part value
        params.putString("content_type", "search song name"); // interaction
        mFirebaseAnalytics.logEvent("select_content", params);
    }

    /**
     * Creates the dialog but does not show it. It cannot be cancelled, so only dismiss calls close
     * it.
     */
    public void start_dialog() {
        dialog = new ProgressDialog(BrowserActivity.this);
        dialog.setMessage(getString(resources.getIdentifier("loading", "string", packageName)));
        dialog.setCancelable(false);
    }
}
