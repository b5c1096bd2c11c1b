/*
 * Runs internet radio playback as a bound, sticky Android service that clients drive through the
 * binder: they set the station and context, then call playAudio. Each play call stops any current
 * player, picks the stream URL or, at most once per relay window, the relay URL, and alternates
 * between an ExoPlayer instance and a platform MediaPlayer across up to four attempts, with either
 * player's error callback triggering the next one. Player state reaches activities as short string
 * codes over local broadcasts, and while a stream is preparing or playing a foreground
 * notification opens the activity named by current_activity. A static sleep-timer thread counts
 * down, mirrors its state into default shared preferences and stops playback on the main thread
 * when it expires.
 */
package com.soldelia.baseradio.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.soldelia.baseradio.activities.BrowserActivity;
import com.soldelia.baseradio.activities.StationActivity;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.utils.data.DatabaseManager;

/**
 * Implements ExoPlayer's Player.EventListener and the MediaPlayer callback interfaces itself, so
 * both engines report into the same attempt counter and state flags; it also receives the audio
 * focus changes requested in onCreate.
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.EventListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    //context activity service
    private Context context;
    /**
     * Picks the activity the notification opens: "stations_activity", "station_activity" and
     * "song_name_activity" are recognised, and any other value falls back to the stations list.
     */
    private String current_activity;
    /**
     * notify and startForeground both get this id, so the foreground notification replaces the
     * posted one instead of adding a second.
     */
    private int NOTIFICATION_ID = 111;
    private NotificationManager notificationManager;

    //station
    private Station station;
    /**
     * Minimum gap in seconds between uses of the relay URL, compared with the epoch-seconds value
     * stored as "last_relay".
     */
    private int relay_delay;

    //attemps
    private int attempts_to_play;

    //player manager
    private boolean isPreparing;
    /**
     * Set once a player reports ready; together with isPreparing it makes up isPlaying.
     */
    private boolean playerStarted;
    /**
     * At most one of the two players is non-null after playAudio, since playAudio first releases
     * both through stopAudio.
     */
    private SimpleExoPlayer simpleExoPlayer;
    private MediaPlayer simpleMediaPlayer;
    /**
     * Records whether a stream was active when audio focus was lost, so regaining focus resumes
     * only in that case.
     */
    private boolean back_to_playing;

    //nofiy activity
    private Intent intent;
    private AudioManager mAudioManager;
    /**
     * Action of the intent built in onCreate; status broadcasts use BROADCAST_SENDER as their
     * action instead.
     */
    public final static String ON_COMPLETE_BROADCAST_ACTION = "com.soldelia.baseradio.audioplayerService";
    /**
     * Action of every status broadcast; receivers read the code under BROADCAST_MESSAGE and, for
     * sleep-timer updates, the minutes left under BROADCAST_EXTRA.
     */
    public static final String BROADCAST_SENDER = "audio_player_service";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_EXTRA = "extra";
    private boolean timer_on;
    /**
     * Static, so one sleep timer is shared by every service instance in the process and outlives
     * any single instance.
     */
    private static ThreadSleepApp sleep_app;
    private final IBinder mBinder = new PlayerBinder();
    /**
     * Shared by the DASH and Smooth Streaming chunk sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process cast this to PlayerBinder to reach the service instance and
        // call it directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer_on = false;

        back_to_playing = false;

        playerStarted = false;
        isPreparing = false;

        station = new Station();
        // 600 seconds, so the relay URL is used at most once every ten minutes as recorded in the
        // database.
        relay_delay = 600;

        simpleExoPlayer = null;
        simpleMediaPlayer = null;

        attempts_to_play = 0;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        intent = new Intent(ON_COMPLETE_BROADCAST_ACTION);
        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction("android.intent.action.PHONE_STATE");

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus is requested once at creation, not per play call; later losses and gains arrive in
        // onAudioFocusChange.
        mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        current_activity = "stations_activity";
    }

    /**
     * The start intent's contents are ignored; playback is driven through the binder methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //makes sure it starts again if it gets killed by the system
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Wrapped so a failure while stopping does not skip abandoning audio focus below.
        try {
            stopAudio(true);
        } catch (Exception e) {

        }
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The loss constants (LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK) are negative and
        // gains positive, so every loss, even a duckable one, stops the stream instead of lowering
        // its volume.
        if (focusChange <= 0) {
            //LOSS -> PAUSE
            if (isPlaying()) {
                back_to_playing = true;
                stopAudio();
            } else {
                back_to_playing = false;
            }
        } else {
            if (back_to_playing) {
                // stopAudio above kept attempts_to_play, so the attempt count carries on from its
                // value at the loss, normally 0 once a player had reported ready.
                playAudio();
            }
        }
    }

    /**
     * Stops the whole service; unlike the MediaPlayer onCompletion overload it does not reconnect
     * the stream.
     */
    public void onCompletion() {
        stopSelf();
    }

    public void showNotification() {
        int icon_id;

        String my_package_name = "com.soldelia.baseradio";
        String channel_name = "channel_" + my_package_name.replace(".", "_");

        // The app name and, below, the launcher icon are looked up by resource name at run time in
        // the app's own package.
        String appname = getString(getResources().getIdentifier("app_name", "string", getApplicationContext().getPackageName()));

        Notification notification;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channel_name);

        switch (current_activity) {
            case "stations_activity":
                intent = new Intent(this, StationsActivity.class);
                break;
            case "station_activity":
                intent = new Intent(this, StationActivity.class);
                break;
            case "song_name_activity":
                intent = new Intent(this, BrowserActivity.class);
                break;
            default:
                intent = new Intent(this, StationsActivity.class);
                break;
        }

        PendingIntent pi = PendingIntent.getActivity(this, 0,
                intent, 0);

        builder.setContentTitle(appname)
                .setContentText(station.getName())
                .setContentIntent(pi);

        icon_id = getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(icon_id);
        } else {
            builder.setSmallIcon(icon_id);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance keeps the channel silent and out of the status bar; on O and
            // later the channel's importance governs rather than the priority set below.
            NotificationChannel notificationChannel = new NotificationChannel(channel_name, appname, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        notification = builder.setOngoing(true).build();

        notificationManager.notify(NOTIFICATION_ID, notification);
        // Promotes the service to the foreground with the same notification, which keeps the
        // system from killing it while streaming.
        startForeground(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
    }

    public void rebuildNotification() {
        cancelNotification();
        // Shows it again only while a stream is preparing or playing, picking up a changed station
        // name or current_activity.
        if (isPreparing() || isPlaying()) {
            showNotification();
        }
    }

    /**
     * GETTERS
     */

    public Context getContext() {
        return context;
    }

    public String getCurrent_activity() {
        return current_activity;
    }

    public Station getStation() {
        return station;
    }

    public boolean isPlayerStarted() {
        return playerStarted;
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public boolean isPlaying() {
        // Also true while preparing, so callers treat a connecting stream as playing.
        return isPreparing || playerStarted;
    }

    /**
     * SETTERS
     */

    public void setContext(Context ct) {
        // playAudio passes this context to DatabaseManager.getInstance.
        context = ct;
    }

    public void setCurrent_activity(String activity) {
        current_activity = activity;
    }

    /**
     * Only stores the station; playAudio(Station) both stores and plays.
     */
    public void setStation(Station stn) {
        station = stn;
    }

    /**
     * PLAYBACK
     */

    public void playAudio() {
        // Releases any current player but keeps attempts_to_play, so retries from the error
        // callbacks move on to the next attempt.
        stopAudio();

        String urlStreaming;
        String urlRelay;

        // With no station or an empty stream URL the call ends after the stop above and sends no
        // message.
        if (station == null || station.getStreaming().equals("")) {
            return;
        }

        urlStreaming = station.getStreaming().trim();
        DatabaseManager db = DatabaseManager.getInstance(context);
        // Epoch seconds of the last relay use, kept in the database; "0" when never set, so the
        // first play of a station with a relay URL uses it.
        Long last_relay = Long.valueOf(db.variable_get("last_relay", "0"));
        Long current_time = System.currentTimeMillis() / 1000;

        // Checked before the increment below: a count of 3 makes the fourth attempt, on
        // MediaPlayer, use http, while a count of 4 only reaches the default branch that stops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (attempts_to_play == 3 || attempts_to_play == 4) {
                urlStreaming = urlStreaming.replace("https://", "http://");
            }
        }

        // Example: last_relay 1000 and now 1500 give 500, not above 600, so the stream URL stays;
        // at 1601 the relay is used and 1601 is stored.
        if (!station.getRelay().trim().equals("") && (current_time - last_relay) > relay_delay) {
            urlRelay = station.getRelay().trim();
            urlStreaming = urlRelay;

            db.variable_set(
                    "last_relay"
                    , String.valueOf(current_time)
            );
        }

        try {
            // Attempt order: 1 ExoPlayer, 2 MediaPlayer, 3 ExoPlayer, 4 MediaPlayer; a fifth call
            // stops everything and resets the count to 0.
            attempts_to_play++;
            isPreparing = true;

            switch (attempts_to_play) {
                case 1:
                case 3:
                    // The null extension makes buildMediaSource infer the stream type from the URL
                    // itself.
                    MediaSource mediaSource = buildMediaSource(urlStreaming, this.station.getPlayer_type(), null);
                    simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this);
                    simpleExoPlayer.prepare(mediaSource);
                    simpleExoPlayer.setPlayWhenReady(true);
                    // From here ExoPlayer state changes and errors reach this service, which
                    // drives the retry in onPlayerError.
                    simpleExoPlayer.addListener(this);
                    showNotification();
                    break;

                case 2:
                case 4:
                    simpleMediaPlayer = new MediaPlayer();
                    simpleMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    simpleMediaPlayer.setDataSource(urlStreaming);
                    // Preparation runs asynchronously; onPrepared or onError arrive later through
                    // the listeners set below.
                    simpleMediaPlayer.prepareAsync();
                    simpleMediaPlayer.setOnErrorListener(this);
                    simpleMediaPlayer.setOnPreparedListener(this);
                    simpleMediaPlayer.setOnCompletionListener(this);
                    simpleMediaPlayer.setOnInfoListener(this);
                    simpleMediaPlayer.setOnBufferingUpdateListener(this);

                    // ExoPlayer reports loading through onLoadingChanged but MediaPlayer has no
                    // such callback, so the loading code is sent here.
                    sendMessageToActivity("1");
                    showNotification();
                    break;

                default:
                    // Releases everything, resets the count and removes the notification without
                    // sending a message.
                    stopAudio(true);
                    break;
            }
        } catch (Exception e) {
            // A failure while building or preparing, such as a bad URL in setDataSource, releases
            // the players and reports "4" without moving on to the next attempt.
            stopAudio();
            sendMessageToActivity("4");
        }
    }

    public void playAudio(Station nstation) {
        // A station chosen from outside starts a fresh cycle at the first ExoPlayer attempt.
        attempts_to_play = 0;

        if (nstation == null || nstation.getStreaming().equals("")) {
            stopAudio();
            cancelNotification();
            sendMessageToActivity("4");
            // The null or empty station is still stored, so a later playAudio() returns early.
            station = nstation;
        } else {
            // Choosing the station already loaded only restarts it when idle, so a repeated choice
            // does not interrupt a running stream.
            if (this.station != null && nstation.getNid() == this.station.getNid()) {
                if (!isPlaying()) {
                    playAudio();
                }
            } else {
                station = nstation;
                playAudio();
            }
        }
    }

    public void stopAudio() {
        // Flags are cleared before releasing, so isPlaying reports false even if a release call
        // throws.
        isPreparing = false;
        playerStarted = false;

        try {
            if (simpleExoPlayer != null) {
                simpleExoPlayer.stop();
                simpleExoPlayer.release();
                simpleExoPlayer = null;
            }

            if (simpleMediaPlayer != null) {
                simpleMediaPlayer.stop();
                simpleMediaPlayer.release();
                simpleMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public void stopAudio(boolean destroy) {
        // Resetting here means the next playAudio begins again at the ExoPlayer attempt.
        attempts_to_play = 0;

        // Only the destroying form removes the foreground notification; the plain overload leaves
        // it up across retries.
        if (destroy) {
            cancelNotification();
        }

        stopAudio();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Only the start of loading is reported; the ready state in onPlayerStateChanged covers
        // its end.
        if (isLoading) {
            sendMessageToActivity("1");
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Example: attempt 1 fails with count 1, so playAudio moves to attempt 2 on MediaPlayer;
        // when attempt 4 fails the count is 4 and playback stops with "4".
        if (attempts_to_play < 4) {
            playAudio();
            sendMessageToActivity("1");
        } else {
            stopAudio(true);
            sendMessageToActivity("4");
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY:
                // A successful start clears the count, so a later failure begins the retry cycle
                // at the first attempt again.
                attempts_to_play = 0;
                playerStarted = true;
                isPreparing = false;
                sendMessageToActivity("2");
                //play
                break;
            case Player.STATE_BUFFERING:
                sendMessageToActivity("1");
                //buffering
                break;
            case Player.STATE_ENDED:
                // A stream that ends is reported with "5" and reconnected from the first attempt.
                attempts_to_play = 0;
                sendMessageToActivity("5");
                playAudio();
                break;
            case Player.STATE_IDLE:
                sendMessageToActivity("3");
                //idle
                break;
            default:
                //nothing
                break;
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    private MediaSource buildMediaSource(String url, int player_type, String ext) {
        Uri uri = Uri.parse(url);

        int type;
        // Example: a path ending in ".m3u8" infers HLS, ".mpd" DASH, ".ism" Smooth Streaming, and
        // a plain MP3 or Icecast URL falls to TYPE_OTHER and the progressive extractor source.
        if (TextUtils.isEmpty(ext))
            type = Util.inferContentType(uri);
        else
            type = Util.inferContentType("." + ext);

        // Util.getUserAgent joins the app label with device and library details.
        String userAgent = Util.getUserAgent(this, getApplicationName(this));

        switch (type) {
            case C.TYPE_SS:
                return buildMediaSourceSmoothStreamingRedirects(userAgent, uri);
            case C.TYPE_DASH:
                return buildMediaSourceDashRedirects(userAgent, uri);
            case C.TYPE_HLS:
                // URLs containing this host get HLS extraction that skips H.264 video streams in
                // transport-stream segments, leaving only the audio to decode.
                if (url.contains("cdn.nedmedia.io")) {
                    return buildMediaSourceHLSIgnoreFlag(userAgent, uri);
                } else {
                    return buildMediaSourceHLSRedirects(userAgent, uri);
                }
            case C.TYPE_OTHER:
            default:
                return buildMediaSourceDefaultRedirects(userAgent, uri);
        }
    }

    private MediaSource buildMediaSourceDefaultRedirects(String userAgent, Uri uri) {
        // The final true allows redirects that switch between http and https, which
        // HttpURLConnection does not follow by itself; the null listener means no bandwidth
        // reporting.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        // DefaultDataSourceFactory adds support for file, asset and content URIs around the HTTP
        // factory.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);
        // The default extractors detect the container, such as MP3, ADTS AAC or Ogg, from the
        // stream bytes.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(extractorsFactory)
                .createMediaSource(uri);
    }

    private MediaSource buildMediaSourceDashRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);

        // The manifest loads through the redirect-capable factory, while media chunks load through
        // a separate factory that feeds BANDWIDTH_METER and uses default redirect handling.
        return new DashMediaSource.Factory(
                new DefaultDashChunkSource.Factory(
                        new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER)
                ), dataSourceFactory).createMediaSource(uri);
    }

    private MediaSource buildMediaSourceHLSIgnoreFlag(String userAgent, Uri uri) {
        DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM, true);

        // This HLS path uses a plain HTTP factory without the cross-protocol redirect option used
        // by the other builders.
        return new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent))
                .setExtractorFactory(defaultHlsExtractorFactory)
                .createMediaSource(uri);
    }

    private MediaSource buildMediaSourceHLSRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);

        // Chunkless preparation lets the source prepare from the master playlist alone when it
        // declares codecs, skipping the download of a first segment.
        return new HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(uri);
    }

    private MediaSource buildMediaSourceSmoothStreamingRedirects(String userAgent, Uri uri) {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);

        // Same manifest and chunk split as the DASH builder.
        return new SsMediaSource.Factory(
                new DefaultSsChunkSource.Factory(
                        new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER)
                ), dataSourceFactory).createMediaSource(uri);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string, which is then read from
        // nonLocalizedLabel.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * NOTIFY ACTIVITY
     */

    /**
     * MESSAGES create messages to activity based on current status
     * <p>
     * - mesage identificator
     * - message
     * <p>
     * 1 Cargando
     * 2 Reproduciendo
     * 3 Reproductor detenido
     * 4 Emisora no disponible
     */

    private void sendMessageToActivity(String message) {
        // Besides the codes listed above, "5" marks a stream that ended and is reconnecting, and
        // the sleep timer sends "player_stopped_by_sleep"; this overload overwrites the intent
        // field.
        intent = new Intent(BROADCAST_SENDER);
        intent.putExtra(BROADCAST_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends "update_remainder_sleep" from the sleep-timer thread with the minutes left as the
     * extra; it builds a local intent rather than writing the shared field.
     */
    private void sendMessageToActivity(String message, String extra) {
        Intent intent = new Intent(BROADCAST_SENDER);
        intent.putExtra(BROADCAST_MESSAGE, message);
        intent.putExtra(BROADCAST_EXTRA, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Same retry ladder as onPlayerError: a failing attempt 2 moves to ExoPlayer attempt 3,
        // and a failing attempt 4 stops.
        if (attempts_to_play < 4) {
            playAudio();
            sendMessageToActivity("1");
        } else {
            stopAudio(true);
            sendMessageToActivity("4");
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would restart the stream.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Flags are set before start, so if start throws only playerStarted is rolled back and the
        // service reports neither preparing nor playing.
        playerStarted = true;
        isPreparing = false;

        try {
            attempts_to_play = 0;
            sendMessageToActivity("2");
            simpleMediaPlayer.start();
        } catch (Exception e) {
            playerStarted = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Same reconnect as the ExoPlayer ended state: report "5" and start over at attempt 1.
        attempts_to_play = 0;
        sendMessageToActivity("5");
        playAudio();
    }

    /**
     * Writes the running timer's status into preferences; does nothing when no timer thread
     * exists.
     */
    public void refresh_timer() {
        if (sleep_app != null) {
            sleep_app.refresh_timer();
        }
    }

    /**
     * time_sleep is in minutes and 0 cancels the timer; for example 30 sets 1800 seconds on the
     * thread.
     */
    public void sleep_timer_settings(int time_sleep) {
        if (time_sleep == 0) {
            if (timer_on) {
                timer_on = false;
            }

            if (sleep_app != null) {
                // stop_thread interrupts the sleep so the loop sees execute false at once; join
                // waits at most one second before the reference is dropped.
                sleep_app.stop_thread();
                try {
                    sleep_app.join(1000);
                } catch (InterruptedException e) {
                }
                sleep_app = null;
            }

        } else {
            if (timer_on) {
                timer_on = true;
            }

            if (sleep_app == null) {
                sleep_app = new ThreadSleepApp();
                sleep_app.start_thread(time_sleep);
                sleep_app.start();
            } else {
                // A running thread just takes the new duration and keeps counting down from the
                // new remainder.
                if (sleep_app.isExecute()) {
                    sleep_app.start_thread(time_sleep);
                } else {
                    // A finished Java thread cannot be started again, so it is replaced by a new
                    // one.
                    sleep_app.stop_thread();
                    try {
                        sleep_app.join(1000);
                    } catch (InterruptedException e) {
                    }
                    sleep_app = new ThreadSleepApp();
                    sleep_app.start_thread(time_sleep);
                    sleep_app.start();
                }
            }
        }
    }

    /**
     * Counts whole seconds down from 60 times the chosen minutes, broadcasts and stores the
     * minutes left once per minute, and stops playback when it reaches zero.
     */
    public class ThreadSleepApp extends Thread {
        private int time;
        /**
         * Seconds left; volatile because start_thread and stop_thread write it from another thread
         * while run reads it.
         */
        private volatile int remainder;
        private volatile boolean execute;
        /**
         * Initialised when the thread object is created, through the enclosing service's base
         * context.
         */
        private SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        private SharedPreferences.Editor editorPref = sharedPref.edit();

        public ThreadSleepApp() {

        }

        public int getTime() {
            return time;
        }

        public int getRemainder() {
            return remainder;
        }

        public boolean isExecute() {
            return execute;
        }

        /**
         * Needs to run before start, since run exits at once while execute is false.
         */
        public void start_thread(int time) {
            this.execute = true;
            this.time = time;
            this.remainder = 60 * this.time;
        }

        /**
         * interrupt wakes the thread from sleep, so it leaves the loop without waiting out the
         * current second.
         */
        public void stop_thread() {
            this.execute = false;
            this.remainder = 0;
            this.interrupt();
        }

        /**
         * The three keys mirror status, minutes and seconds left, cleared to false, "0" and 0 when
         * not running; apply writes them asynchronously.
         */
        public void refresh_timer() {
            if (this.isExecute()) {
                this.editorPref.putBoolean("pref_sleep_timer_status", true);
                this.editorPref.putString("pref_sleep_timer_value", String.valueOf(this.time));
                this.editorPref.putInt("pref_sleep_timer_remainder", this.remainder);
            } else {
                this.editorPref.putBoolean("pref_sleep_timer_status", false);
                this.editorPref.putString("pref_sleep_timer_value", "0");
                this.editorPref.putInt("pref_sleep_timer_remainder", 0);
            }
            this.editorPref.apply();
        }

        @Override
        public void run() {
            while (this.execute) {
                // Example: 15 minutes gives 900 seconds, which broadcasts "15"; 60 ticks later at
                // 840 it sends "14", and at 0 it sends "0" just before expiring.
                if (remainder % 60 == 0) {
                    sendMessageToActivity("update_remainder_sleep", "" + (remainder / 60));

                    this.editorPref.putInt("pref_sleep_timer_remainder", this.remainder);
                    this.editorPref.apply();
                }

                try {
                    if (this.remainder > 0) {
                        // Decremented before sleeping, so a tick still counts when the sleep is
                        // interrupted.
                        this.remainder--;
                        sleep(1000);
                    } else {
                        this.editorPref.putBoolean("pref_sleep_timer_status", false);
                        this.editorPref.putString("pref_sleep_timer_value", "0");
                        this.editorPref.putInt("pref_sleep_timer_remainder", 0);
                        this.editorPref.apply();

                        // the players belong to the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the posted task runs, so a stream the user already
                                // stopped produces no message.
                                if (isPlaying()) {
                                    stopAudio();
                                    sendMessageToActivity("player_stopped_by_sleep");
                                }
                            }
                        });

                        // Ends the loop after expiry; stop_thread also zeroes the remainder.
                        this.execute = false;
                        this.stop_thread();
                        break;
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves info events unhandled, so MediaPlayer applies its default
        // handling.
        return false;

    }

    public class PlayerBinder extends Binder {

        public AudioPlayerService getService() {
            // Hands out the outer service instance itself, so callers share its state directly.
            return AudioPlayerService.this;
        }
    }
}
