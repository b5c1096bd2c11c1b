package com.soldelia.baseradio.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Preference screen for the sleep timer. It sends commands to the player on "station_activity" and
 * listens for updates on "audio_player_service".
 */
public class SleepTimerActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    public static final String BROADCAST_SENDER = "station_activity";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editorPref;
    private BroadcastReceiver receiver;

    private ListPreference pref_value;
    private PreferenceCategory pref_category;
    private SwitchPreference pref_status;

    /**
     * Minutes last sent from this screen, with 0 meaning none. It is used to spot a repeat of the
     * same choice.
     */
    private int last_time;

    // lang packages
    private Resources resources;
    private String packageName;

    /**
     * Function to set up the sleep timer preferences screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        packageName = getPackageName();
        addPreferencesFromResource(resources.getIdentifier("preference_sleep_timer", "xml", packageName));

        last_time = 0;
        pref_category = (PreferenceCategory) findPreference("pref_sleep_timer");
        pref_status = (SwitchPreference) findPreference("pref_sleep_timer_status");
        pref_value = (ListPreference) findPreference("pref_sleep_timer_value");
        pref_status.setOnPreferenceChangeListener(this);
        pref_value.setOnPreferenceChangeListener(this);

        // get the preference file
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        editorPref = sharedPref.edit();

        // Getting the root frame
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflating the Toolbar
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(resources.getIdentifier("settings_toolbar", "layout", packageName), root, false);
        // Adding the Toolbar to the top of the root
        root.addView(bar, 0);
        // define back button
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // listen with the broadcast managers
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // call a method with arguments to process the data received
                String msg = intent.getStringExtra(BROADCAST_MESSAGE);
                switch(msg) {
                    case "update_remainder_sleep":
                        String extra = intent.getStringExtra(BROADCAST_EXTRA);
                        try {
                            // The extra holds the remaining minutes as text and is turned into
                            // seconds for the summary. Text that is not a number is ignored.
                            int val = Integer.parseInt(extra);
                            pref_status.setSummary(timer_get_text(val * 60));
                        } catch (Exception ignored) {
                        }
                        break;
                    case "player_stopped_by_sleep":
                        // Once the player has stopped, the switch turns off and the list resets to
                        // "0", so no old time shows.
                        desactivate_timer();
                        pref_value.setValue("0");
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // listen with the broadcast management
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter("audio_player_service"));

        // get the actual values and make the changes on preferences screen
        try {
            Boolean status = sharedPref.getBoolean("pref_sleep_timer_status", false);
            int time = sharedPref.getInt("pref_sleep_timer_remainder", 0);

            if(status && time > 0) {
                pref_status.setTitle(resources.getIdentifier("timer_on", "string", packageName));
                // The stored remainder is passed to timer_get_text as seconds.
                pref_status.setSummary(timer_get_text(time));
            } else {
                // remove the time preference if the timer is off
                desactivate_timer();
            }
        } catch (Exception ignored) {}
    }

    // when screen are in pause, we not need of broadcast message
    @Override
    public void onPause() {
        super.onPause();
        // unregister the listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch(preference.getKey()) {
            case "pref_sleep_timer_status":
                try {
                    last_time = 0;
                    // Turning on only reveals the time list. Nothing reaches the player until a
                    // time is picked.
                    if ((Boolean) newValue) {
                        // add the sleep preference
                        pref_category.addPreference(pref_value);
                        // alternate sleep values
                        pref_status.setTitle(resources.getIdentifier("timer_on", "string", packageName));
                        pref_status.setSummary(resources.getIdentifier("remember_select_time", "string", packageName));

                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("now_select_the_time", "string", packageName)), Toast.LENGTH_LONG).show();
                    } else {
                        // Turning off clears the stored remainder, resets the list and sends "0"
                        // so the player stops its timer.
                        desactivate_timer();
                        // disable the timer
                        editorPref.putInt("pref_sleep_timer_remainder", 0);
                        editorPref.apply();
                        pref_value.setValue("0");
                        // stop the timer
                        sendMessageToActivity("sleep_settings", "0");

                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("timer_was_off", "string", packageName)), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
                break;
            case "pref_sleep_timer_value":
                try {
                    // List values are minutes as strings. "30" is shown as 1800 seconds but sent
                    // to the player as 30.
                    int val = Integer.parseInt(newValue.toString());
                    if (val > 0) {
                        final String text = timer_get_text(val * 60);
                        final int time = val;
                        // check if it's already configured the sleep timer
                        if (time == last_time) {
                            // check if the user really want to redefine the timer, because it's the same time set to it
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setMessage(getString(resources.getIdentifier("the_timer_is_already_set", "string", packageName)))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(resources.getIdentifier("keep_time", "string", packageName)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // it is the same, without changes
                                        }
                                    })
                                    .setNegativeButton(getString(resources.getIdentifier("restart_time", "string", packageName)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            pref_status.setSummary(text);
                                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                                            sendMessageToActivity("sleep_settings", String.valueOf(time));
                                        }
                                    });
                            alert.create().show();
                        } else { // a different time, just set
                            last_time = val;
                            pref_status.setSummary(text);
                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                            sendMessageToActivity("sleep_settings", String.valueOf(val));
                        }
                    } else {
                        // disable sleep timer
                        desactivate_timer();
                        last_time = 0;
                        Toast.makeText(getApplicationContext(), getString(resources.getIdentifier("timer_was_off", "string", packageName)), Toast.LENGTH_LONG).show();
                        sendMessageToActivity("sleep_settings", String.valueOf(val));
                    }
                } catch (Exception ignored) {
                }
                break;
        }
        // Always returns true, so the new value is stored even if handling above failed.
        return true;
    }

    public void desactivate_timer() {
        // SwitchPreference exists only from API 14, one level above HONEYCOMB_MR2.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
            pref_status.setChecked(false);

        // disable sleep timer
        pref_category.removePreference(pref_value);
        pref_status.setTitle(resources.getIdentifier("timer_off", "string", packageName));
        pref_status.setSummary(resources.getIdentifier("click_turn_on_timer", "string", packageName));
    }

    /**
     * Method to make the string to be show to the user
     * @param time in seconds
     * @return the String to it
     */
    private String timer_get_text(int time) {
        // Times of 59 minutes or more are shown with hours rounded up across the last minute. For
        // example, 3540 gives 1 hour and -60 seconds left, so "1 hour." 5400 gives 1 hour and 30
        // minutes. 7140 gives "2 hours."
        float secs = time;
        String text = "";

        text += getString(resources.getIdentifier("player_will_stop", "string", packageName));

        // To make the mask to math
        if(secs >= 3540) { // over 59min
            long hs = Math.round(Math.floor((secs + 60) / 3600));
            text += " " + hs + " ";
            if(hs == 1) {
                text += getString(resources.getIdentifier("hour", "string", packageName));
            } else {
                text += getString(resources.getIdentifier("hours", "string", packageName));
            }
            secs -= hs * 3600;
        }

        // Partial minutes round up, so 61 seconds shows 2 minutes. Zero or negative leftovers
        // after the hours add no minutes part.
        long mins = Math.round(Math.ceil(secs / 60));
        if(mins > 0) {
            // use this to keep consistency of values, once it's confuse to have the "60 minutes" by "0 hours"
            if(mins == 60) mins = 59;

            text += " " + mins + " ";
             if(mins == 1) {
                text += getString(resources.getIdentifier("minute", "string", packageName));
            } else {
                text += getString(resources.getIdentifier("minutes", "string", packageName));
            }
        }
        text += ".";

        return text;
    }

    /**
     * Simple method to send information between page with the broadcast notification
     * The message is backed the resources to receiver
     * @param message to process
     * @param extra information to broadcast message
     */
    private void sendMessageToActivity(String message, String extra) {
        // Message and extra travel as strings. For sleep_settings the extra is minutes, and "0"
        // stops the timer.
        Intent intent = new Intent(BROADCAST_SENDER);
        // You can also include some extra data.
        intent.putExtra(BROADCAST_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
