/*
 * Shows the splash layout and, when the network is available, starts ad setup and after one second
 * runs a chain of three web service GET requests: station changes, logo changes, then deactivated
 * stations. Each step calls the next from both its success and its error listener, and the last
 * step opens StationsActivity, so a failed request never stops the chain. The fields nids_cache
 * and nids_new are shared by all three steps, so the last step can mark as inactive any local
 * station that no response returned. Remote config values and push notification setup run
 * alongside through asynchronous Firebase calls. With no connection, a dialog offers to restart
 * the activity or to end the process.
 */
package com.soldelia.baseradio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.models.Stations;
import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.Misc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import projects.dcortes.com.baseproject.service.ServiceHandler;

public class SplashScreenActivity extends Activity {

    /**
     * These keys are used both as Firebase Remote Config parameter names and as DatabaseManager
     * variable names in remote_config_update_values, so other code can read the same key from the
     * database.
     */
    public static final String INTERSTITIAL_FREQUENCY = "interstitial_frequency";
    public static final String INTERSTITIAL_QUANTITY = "interstitial_quantity";
    public static final String DOMAIN_TO_USE = "domain_to_use";
    public static final String INLINE_ADAPTIVE_BANNERS = "inline_adaptive_banners";

    private Resources resources;
    private String packageName;
    private Context context;

    private String app_id;
    private String ws_stations_url;
    private String ws_stations_images_url;
    private String ws_stations_deleted_url;
    private String last_update;
    private String changed;

    /**
     * Filled with the nid of every stored station only when last_update is empty, meaning a full
     * sync; the deleted-stations step then deactivates each of these nids that no response
     * returned.
     */
    private ArrayList<Integer> nids_cache = new ArrayList();
    /**
     * Gets the nids from all three responses. It is appended to and never cleared during the
     * chain, so a nid returned by any step counts as still present.
     */
    private ArrayList<Integer> nids_new = new ArrayList();

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resources and package name are cached because every layout, string and id here is looked
        // up by name through getIdentifier rather than through R constants.
        resources = this.getResources();
        packageName = this.getPackageName();
        context = getApplicationContext();

        // Obtenemos el advertising id para el AdManager.
        new TaskGetAdvertisingId().execute(context);

        // Configuramos el gestor de la base de datos.
        DatabaseManager.init(context);

        // Mostramos el splashscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resources.getIdentifier("activity_splash_screen", "layout", packageName));

        // Verificamos se existe conexion a internet.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is checked only once, here; the retry button restarts the activity so that
        // the check runs again.
        boolean isConnected = Misc.isNetworkAvailable(cm);

        if(isConnected) {
            // AdManager is initialised only on the connected path, before the delayed sync starts.
            AdManager.getInstance().init(this, resources, packageName);
            // The one-second delay keeps the splash visible. The Handler is created on the main
            // thread, so runApp and the requests it starts also begin on the main thread.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    runApp();
                }
            }, 1000L);
        }
        else {
            // The dialog cannot be cancelled, so the user must choose to retry or to exit.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(resources.getIdentifier("internet_required", "string", packageName)))
               .setCancelable(false)
               .setPositiveButton(getString(resources.getIdentifier("try_again", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry finishes this instance and starts a new one with the same intent,
                        // so onCreate and its connectivity check run again.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(resources.getIdentifier("exit", "string", packageName)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit ends the whole app process, not just this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Static nested class, so it holds no reference to the activity; the context is passed in as
     * the execute argument and the result goes to the AdManager singleton.
     */
    static class TaskGetAdvertisingId extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... contexts) {
            // If any of the three exceptions is thrown, its stack trace is printed and idInfo
            // stays null.
            AdvertisingIdClient.Info idInfo = null;
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String advertId = null;
            // When idInfo is null, getId throws a NullPointerException, which is caught here, so
            // AdManager receives an empty string instead of null when the lookup failed.
            try {
                advertId = idInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
                advertId = "";
            }

            return advertId;
        }

        @Override
        protected void onPostExecute(String advertId) {
            // onPostExecute runs on the main thread, independently of the sync chain and of when
            // it ends.
            AdManager.getInstance().setAdvertId(advertId);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Runs one second after onCreate, and only when online. It reads the URL templates and sync
     * markers into fields that the three request steps later read.
     */
    public void runApp() {

        // Recuperamos el app_id.
        app_id = getString(resources.getIdentifier("app_id", "string", packageName));

        // Generamos las url que consultaremos via WS para mostrar las estaciones.
        ws_stations_url = getString(resources.getIdentifier("stations_url", "string", packageName));
        ws_stations_images_url = getString(resources.getIdentifier("stations_images_url", "string", packageName));
        ws_stations_deleted_url = getString(resources.getIdentifier("stations_deleted_url", "string", packageName));

        // Reemplazamos la variable app_id por su valor.
        ws_stations_url = ws_stations_url.replace("app_id", app_id);
        ws_stations_images_url = ws_stations_images_url.replace("app_id", app_id);
        ws_stations_deleted_url = ws_stations_deleted_url.replace("app_id", app_id);

        // Revisamos la fecha de la ultima sincronización.
        changed = DatabaseManager.getInstance(context).variable_get("changed", "");
        last_update = DatabaseManager.getInstance(context).variable_get("last_update", "");

        // Cargamos los parámetros de firebase para usar en la configuración.
        remote_config_load();

        // En caso de haber cambios en las estaciones, obtenemos el nuevo listado.
        load_stations_json();

    }

    /*
      Obtenemos el listado de estaciones que han sido modificadas después de la fecha indicada.
    */
    private void load_stations_json() {

        // A new ServiceHandler is built for each request, with the same JSON content type header.
        ServiceHandler service_handler = new ServiceHandler();
        service_handler.addHeader("Content-Type", "Application/json");

        Map<String, Object> parameters = new ArrayMap<String, Object>();
        // With no last_update, the request has no date filter, and the nids of all stations
        // already stored are recorded for the deactivation check in clear_stations_json.
        if (last_update.equals("")) {
            List<Station> stations_local = DatabaseManager.getInstance(context).station_load_all();
            for (Station station_local : stations_local) {
                nids_cache.add(station_local.getNid());
            }
        } else {
            parameters.put("last_update", last_update);
        }

        Response.Listener<Stations> listener = new Response.Listener<Stations>() {
            @Override
            public void onResponse(Stations response) {

                // This local variable hides the field, so the field keeps the value read in
                // runApp, and clear_stations_json still sends that earlier date. It is stored as
                // dd-MM-yyyy, unlike changed, which uses yyyy/MM/dd.
                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                String last_update = df.format(new Date());
                // The date is saved before the response is processed, so it is stored even when
                // the response holds no stations.
                DatabaseManager.getInstance(context).variable_set("last_update", last_update);

                if (response != null && response.getStations() != null) {
                    ArrayList<Station> stations = response.getStations();
                    for (Station obj : stations) {
                        nids_new.add(obj.getNid());

                        // The stored row is loaded before obj is changed, so the stored image and
                        // logo stay available as fallbacks.
                        Station station = DatabaseManager.getInstance(context).station_load(obj.getNid());

                        // Removes a leading data URI prefix for png, jpg or jpeg, so that only the
                        // base64 text is stored.
                        obj.setImagen(obj.getImagen().replace("data:image/png;base64,", "").replace("data:image/jpg;base64,", "").replace("data:image/jpeg;base64,", ""));
                        obj.setLogo_webp(Misc.remove_domain(obj.getLogo_webp()));
                        // Html.fromHtml turns markup and entities into plain text; for example,
                        // Radio &amp; Music becomes Radio & Music.
                        obj.setName(Html.fromHtml(obj.getName()).toString());
                        obj.setDescription(Html.fromHtml(obj.getDescription()).toString());

                        // A station not yet stored is saved as received, after
                        // refresh_search_text; an existing one is updated in place, so local
                        // fields that update_data does not set are kept.
                        if (station == null) {
                            obj.refresh_search_text();
                            station = obj;
                        } else {
                            // An empty image or logo from the server keeps the stored value, so an
                            // update without them does not erase what the station already has.
                            String newImagen = obj.getImagen();
                            if (newImagen.equals(""))
                                newImagen = station.getImagen();

                            String newLogoWebp = obj.getLogo_webp();
                            if (newLogoWebp.equals(""))
                                newLogoWebp = station.getLogo_webp();

                            station.update_data(obj.getName(), obj.getDescription(), obj.getStreaming(), obj.getRelay(), newImagen, newLogoWebp, obj.getFrequency(), obj.getLong_description(), obj.getWebsite(), obj.getFacebook(), obj.getStatus(), obj.getPlayer_type());
                        }
                        DatabaseManager.getInstance(context).station_save(station);
                    }
                }

                // Revisamos si hay alguna estacion guardada en la base de datos.
                if (!DatabaseManager.getInstance(context).station_load_all().isEmpty()) {
                    // Revisamos si es necesario copiar los favoritos de la database antigua a la nueva.
                    String migrate = DatabaseManager.getInstance(context).variable_get("old_database_migrated", "N");
                    if (migrate.equals("N")) {
                        migrate_from_old_database();
                        DatabaseManager.getInstance(context).variable_set("old_database_migrated", "Y");
                    }
                }

                // The next step runs after the success path and also from the error listener
                // below.
                load_stations_images_json();

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error last_update is not written, so the next launch sends the same earlier
                // date again.
                load_stations_images_json();
            }
        };

        service_handler.objectRequest(ws_stations_url, Request.Method.GET, parameters, Stations.class, listener, error);

    }

    /*
      Consultamos si hay alguna modificación en los logos de las estaciones
    */
    private void load_stations_images_json() {

        ServiceHandler service_handler = new ServiceHandler();
        service_handler.addHeader("Content-Type", "Application/json");

        Map<String, Object> parameters = new ArrayMap<String, Object>();
        // The changed filter is sent only once an earlier logo sync has stored a date.
        if (!changed.equals(""))
            parameters.put("changed", changed);

        Response.Listener<Stations> listener = new Response.Listener<Stations>() {
            @Override
            public void onResponse(Stations response) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                String currentTime = df.format(new Date());

                // The new changed date is stored before the response is processed, so it is saved
                // even when nothing changed.
                DatabaseManager.getInstance(context).variable_set("changed", currentTime);

                if (response != null && response.getStations() != null) {
                    ArrayList<Station> stations = response.getStations();
                    for (Station obj : stations) {
                        // These nids also count as present in the final deactivation check.
                        nids_new.add(obj.getNid());

                        Station station = DatabaseManager.getInstance(context).station_load(obj.getNid());
                        // Only stations already stored and given a non-empty logo are updated.
                        // Their stored base64 image is cleared and their logo replaced; unknown
                        // nids are skipped.
                        if (station != null && !obj.getLogo_webp().equals("")) {
                            station.setImagen("");
                            station.setLogo_webp(Misc.remove_domain(obj.getLogo_webp()));
                            DatabaseManager.getInstance(context).station_save(station);
                        }
                    }
                }

                // The last step runs from both the success and the error path.
                clear_stations_json();

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                clear_stations_json();
            }
        };

        service_handler.objectRequest(ws_stations_images_url, Request.Method.GET, parameters, Stations.class, listener, error);

    }

    /*
      Consultamos al WS listando lo registros para los cuales retornar status = 0 y para eliminar las imagenes del cache
    */
    private void clear_stations_json() {

        ServiceHandler service_handler = new ServiceHandler();
        service_handler.addHeader("Content-Type", "Application/json");

        Map<String, Object> parameters = new ArrayMap<String, Object>();
        // Uses the last_update field as read in runApp, not the date stored by the first step; on
        // a first sync it is empty and no filter is sent.
        if (!last_update.equals(""))
            parameters.put("last_update", last_update);

        Response.Listener<Stations> listener = new Response.Listener<Stations>() {
            @Override
            public void onResponse(Stations response) {
                if (response != null && response.getStations() != null) {
                    ArrayList<Station> stations = response.getStations();
                    for (Station obj : stations) {
                        nids_new.add(obj.getNid());
                        Station station = DatabaseManager.getInstance(context).station_load(obj.getNid());
                        // Each returned station that is stored locally gets status 0 and an empty
                        // image; nids not stored locally are skipped.
                        if (station != null) {
                            station.setImagen("");
                            station.setStatus(0);
                            DatabaseManager.getInstance(context).station_save(station);
                        }
                    }
                }

                // nids_cache is filled only on a full sync. A cached nid that none of the three
                // responses returned is deactivated; with cache 1, 2, 3 and returned 1, 3, only
                // station 2 gets status 0.
                if (!nids_cache.isEmpty()) {
                    for (Integer nid : nids_cache) {
                        if (!nids_new.contains(nid)) {
                            Station station = DatabaseManager.getInstance(context).station_load(nid);
                            station.setImagen("");
                            station.setStatus(0);
                            DatabaseManager.getInstance(context).station_save(station);
                        }
                    }
                }

                // Leaves the splash whether this request succeeds or fails.
                open_stations_activity();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                open_stations_activity();
            }
        };

        service_handler.objectRequest(ws_stations_deleted_url, Request.Method.GET, parameters, Stations.class, listener, error);

    }

    /*
      Configuramos PushNotifications
    */
    private void remote_config_load() {

        // Requests the Firebase instance id token asynchronously; a failed task returns early.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful())
                        return;

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                }
            });

        // Subscribes this device to the PUSH_RC messaging topic; the result is read but not used.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC")
          .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(@NonNull Task<Void> task) {
                  boolean result = task.isSuccessful();
              }
          });

        // Notification channels exist only on Android 8.0 (API 26) and later. The default channel
        // is created with low importance, using its id and name from string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(resources.getIdentifier("default_notification_channel_id", "string", packageName));
            String channelName = getString(resources.getIdentifier("default_notification_channel_name", "string", packageName));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
            }
        }

        // Must be set before remote_config_fetch_values, which reads and clears CONFIG_STALE here.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetches are limited to at most one per hour (3600 seconds) by default.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // In-app defaults come from an XML resource and are applied asynchronously.
        mFirebaseRemoteConfig.setDefaultsAsync(resources.getIdentifier("remote_config_defaults", "xml", packageName));

        remote_config_fetch_values();

    }

    private void remote_config_fetch_values() {

        // Turns on Firebase Messaging auto initialisation before values are fetched.
        runtimeEnableAutoInit();

        // Copies the values now active into the database first, so ad settings exist before the
        // network fetch ends.
        remote_config_update_values();

        // 3600 * 12 = 43200 seconds, so a fetch reuses cached values for up to 12 hours.
        long cacheExpiration = 3600 * 12; // 1 hora por 12.
        // Developer mode or a true CONFIG_STALE flag forces a fresh fetch with expiration 0; the
        // flag is reset at once, so only one fetch is forced.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() || sharedPreferences.getBoolean("CONFIG_STALE", false)) {
            cacheExpiration = 0;
            sharedPreferences.edit().putBoolean("CONFIG_STALE", false).apply();
        }

        try {
            // The listener is scoped to this activity, so it is removed when the activity stops;
            // if the splash has already finished, this callback is not run.
            mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    if (task.isSuccessful())
                    {
                        // Fetched values are activated first, so the next copy to the database
                        // stores the new values.
                        mFirebaseRemoteConfig.activateFetched();
                        remote_config_update_values();
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    private void remote_config_update_values() {

        // Each local value is kept only if getString throws; otherwise the remote or default value
        // replaces it.
        String interstitial_frequency = "";
        try {
            interstitial_frequency = mFirebaseRemoteConfig.getString(INTERSTITIAL_FREQUENCY);
        } catch (Exception e) {
        }

        String interstitial_quantity = "";
        try {
            interstitial_quantity = mFirebaseRemoteConfig.getString(INTERSTITIAL_QUANTITY);
        } catch (Exception e) {
        }

        String domain_to_use = "https://cdn.example";
        try {
            domain_to_use = mFirebaseRemoteConfig.getString(DOMAIN_TO_USE);
        } catch (Exception e) {
        }

        String inline_adaptive_banners = "0";
        try {
            inline_adaptive_banners = mFirebaseRemoteConfig.getString(INLINE_ADAPTIVE_BANNERS);
        } catch (Exception e) {
        }

        // Values are trimmed before storage, so stray spaces in remote values do not reach readers
        // of these variables.
        DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_FREQUENCY, interstitial_frequency.trim());
        DatabaseManager.getInstance(context).variable_set(INTERSTITIAL_QUANTITY, interstitial_quantity.trim());
        DatabaseManager.getInstance(context).variable_set(DOMAIN_TO_USE, domain_to_use.trim());
        DatabaseManager.getInstance(context).variable_set(INLINE_ADAPTIVE_BANNERS, inline_adaptive_banners.trim());

    }

    public void runtimeEnableAutoInit() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Resets the sleep timer preferences (off, value 0, remainder 0) on each pass through the
     * splash, before the stations screen opens.
     */
    private void open_stations_activity() {
        //Reseteo valores del TimerSleep
        SharedPreferences defaultValues = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = defaultValues.edit();
        editor.putBoolean("pref_sleep_timer_status", false);
        editor.putString("pref_sleep_timer_value", "0");
        editor.putInt("pref_sleep_timer_remainder", 0);
        editor.apply();

        // Cambiamos de Activity
        open_stations_activity_aux();
    }

    private void open_stations_activity_aux() {
        // Finishing before startActivity removes the splash from the back stack, so Back from the
        // stations screen does not return here.
        finish();

        Intent intent = new Intent(this, StationsActivity.class);
        startActivity(intent);
    }

    public void migrate_from_old_database(){

        // The earlier database is found by the name stored in the db_name string resource.
        String db_name = getString(context.getResources().getIdentifier("db_name", "string", context.getPackageName()));
        File old_database = context.getDatabasePath(db_name);

        if (old_database.exists()) {

            List<Integer> nid_favs = new ArrayList<Integer>();

            // Buscamos la lista de favoritos para agregarla a la nueva database.
            try {
                // Opens that same database by name and selects the distinct nids of rows where
                // favorite is Y.
                SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(getString(context.getResources().getIdentifier("db_name", "string", context.getPackageName())), MODE_PRIVATE, null);
                Cursor cursor = sqLiteDatabase.query(true, "station", new String[]{"nid"}, " favorite = 'Y'", null, null, null, null, null);
                while (cursor.moveToNext()) {
                    try {
                        // Each nid is read as text and parsed; a row that fails to parse is
                        // skipped, and the rest are still read.
                        int nid = Integer.parseInt(cursor.getString(cursor.getColumnIndex("nid")));
                        nid_favs.add(nid);
                    } catch (Exception e) {
                    }
                }
                cursor.close();
                sqLiteDatabase.close();
            } catch (Exception e) {
            }

            // Favourites are copied only when some were found. The old file is deleted whenever it
            // existed, even if reading it failed.
            if (!nid_favs.isEmpty())
                DatabaseManager.getInstance(context).station_set_favorite_multiple(nid_favs);

            // Eliminamos la database antigua.
            old_database.delete();
        }

    }

}
