/*
 * Receives Firebase Cloud Messaging pushes. When a data payload carries the CONFIG_STATE key, it
 * records in default shared preferences that the configuration is stale and notifies in-process
 * listeners through a local broadcast. Each new registration token triggers a subscription to the
 * PUSH_RC topic.
 */
package com.soldelia.baseradio.utils.misc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action and extra keys of the local broadcast; a receiver must register for this action to
     * get the "update" message.
     */
    public static final String BROADCAST_SENDER = "audio_player_service";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Mark the configuration as stale when the payload asks for it.
        if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so readers in this process see the flag before the broadcast below
            // arrives.
            editor.putBoolean("CONFIG_STALE", true);
            editor.apply();

            sendMessageToActivity("update", "");
        }
    }

    /**
     * The token itself is neither stored nor sent anywhere; only the topic subscription is made.
     */
    @Override
    public void onNewToken(String token) {
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
    }

    private void sendMessageToActivity(String message, String extra) {
        Intent new_intent = new Intent(BROADCAST_SENDER);
        new_intent.putExtra(BROADCAST_MESSAGE, message);
        new_intent.putExtra(BROADCAST_EXTRA, extra);
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new_intent);
    }

}
