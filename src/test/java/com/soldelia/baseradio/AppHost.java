package com.soldelia.baseradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;


import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.controller.AdManager;
import com.soldelia.baseradio.models.Station;
import com.soldelia.baseradio.playback.AudioPlayerService;
import com.soldelia.baseradio.utils.data.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import stationserver.StationServer;

/**
 * Does under Robolectric what Android does for the app, and no more: starts the stand-in station server and
 * points the JVM's HTTP proxy at it, runs FirebaseInitProvider as the manifest asks, lets bindService reach
 * AudioPlayerService, starts the activities the app starts (pausing the one below), ends the finished ones,
 * and lets the clock and the network run.
 */
public class AppHost {

    public static final Path DATA = Paths.get("stubs/stationserver/stations.json");

    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer server;
    public final AudioPlayerService service;
    public final List<String> opened_outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Both starting points are taken together, so idle can compare real time passed with the main
     * looper's time passed; the looper's clock moves only when idle moves it.
     */
    private final long real_start = System.nanoTime(), clock_start = SystemClock.uptimeMillis();

    public AppHost() throws Exception {
        this(DATA);
    }

    // The server's data with a change made by the caller, for instance a station taken out.
    public static AppHost with_data(UnaryOperator<String> change) throws Exception {
        // A new temp file for each call, so a test's changed data never touches the shared file or
        // another test's copy.
        Path data = Files.createTempFile("stations", ".json");
        Files.writeString(data, change.apply(Files.readString(DATA)));
        return new AppHost(data);
    }

    public AppHost(Path data) throws Exception {
        // A new process: the app's singletons start empty.
        set_static(DatabaseManager.class, "instance", null);
        set_field(AdManager.getInstance(), "isSetupInEEA", false);
        set_field(AdManager.getInstance(), "isSetupConsent", false);
        // A running sleep timer thread is stopped before its reference is dropped; clearing the
        // field alone would leave it counting down into the next test.
        AudioPlayerService.ThreadSleepApp timer = get_static(AudioPlayerService.class, "sleep_app");
        if (timer != null) {
            timer.stop_thread();
        }
        set_static(AudioPlayerService.class, "sleep_app", null);

        server = new StationServer(data);
        // Port 0 lets the server take any free port. The proxy properties then send every plain
        // HTTP request the app makes to this server, whatever host the request names.
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        // Existing apps are cleared before the provider runs, so it builds the default app again
        // for this test.
        FirebaseApp.clearInstancesForTest();
        // firebase-iid and -messaging 20.0.1 keep their store (tokens, topic subscriptions due) and instance in statics
        set_static(FirebaseInstanceId.class, "zzb", null);
        set_static(FirebaseMessaging.class, "zzb", null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
        // bindService for AudioPlayerService always returns this one service's binder, so
        // activities and tests share the instance in the service field.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(new Intent()));
    }

    // The end of the process: what is still running in the background ends before the next test starts.
    public void stop() {
        // StationsActivity's own thread is ended first, before the service's onDestroy and before
        // the activities are torn down.
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() instanceof StationsActivity) {
                ((StationsActivity) controller.get()).stop_thread();
            }
        }
        service.onDestroy();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 10 seconds for AsyncTask work to drain, so no task from this test finishes
        // during the next one; a timeout is not reported.
        until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty(), 10000);
        // Activities end from the top of the stack down.
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        // Runs what the teardown posted, while the server is still up.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    // The launcher: the activity that the manifest names MAIN/LAUNCHER.
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        // An intent with no component, or one naming another package, is only recorded as "action
        // data", and null is returned; a VIEW intent for a link becomes
        // "android.intent.action.VIEW" followed by the link.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            opened_outside.add(intent.getAction() + " " + intent.getDataString());
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> top = top_controller();
            // Only a singleTop activity that is already on top gets onNewIntent. Any other case,
            // including an instance lower in the stack, gets a new activity on top.
            if (top != null && top.get().getClass() == type
                    && app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                top.newIntent(intent);
                return top.get();
            }
            if (top != null) {
                // The activity below is paused and stopped but not destroyed; idle restarts it
                // when the top one finishes.
                top.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Lets the app run for this long: the main looper's clock, background threads and the network.
    public void run(long millis) {
        // The condition never holds, so this always runs for the full time.
        until(() -> false, millis);
    }

    /**
     * The condition is checked after every idle step, at least once even for 0 millis. Time is
     * measured by the wall clock. The method returns false on a timeout instead of throwing.
     */
    public boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    // The app's clock keeps up with real time, as it does on a device.
    private void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // For example, if 500 ms of real time have passed but the looper clock has moved only 300
        // ms, it advances 200 ms. max keeps the clock from ever going back.
        long behind = (System.nanoTime() - real_start) / 1000000 - (SystemClock.uptimeMillis() - clock_start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);   // the newest comes first
        }
        // Started oldest first, in the order the app started them, so the last one ends up on top.
        for (Intent next : started) {
            start(next);
        }
        // The loop runs over a copy because finished activities are removed from the stack inside
        // it.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean was_top = controller == top_controller();
                stack.remove(controller);
                controller.pause().stop().destroy();
                // Only when the finished activity was on top does the new top come back through
                // restart and resume; one finishing lower down leaves the top as it is.
                if (was_top && top_controller() != null) {
                    top_controller().restart().resume();
                }
            }
        }
    }

    // The system recreates the activity on top, as after a rotation.
    public Activity recreate() {
        return top_controller().recreate().get();
    }

    private ActivityController<? extends Activity> top_controller() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : top_controller().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        // The search starts at the top, so the newest instance wins. Only the exact class matches,
        // not its subclasses.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass() == type) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    // Starts the app from its launcher and waits for the stations screen to be ready for taps: after its start-up
    // task and its interstitial preload, as a listener waits behind the loading dialog.
    public StationsActivity open_stations() {
        launch();
        // Both private fields are read on every idle step; if either is renamed in
        // StationsActivity, this throws IllegalStateException.
        if (!until(() -> find(StationsActivity.class) != null && get_field(find(StationsActivity.class), "dialog_delay") == null
                && get_field(find(StationsActivity.class), "interstitial") != null, 20000)) {
            throw new AssertionError("the stations screen did not get ready; on top: " + top());
        }
        return find(StationsActivity.class);
    }

    // A listener's tap on a station of a tab.
    public void tap(Activity stations, int page, int nid) {
        ViewPager pager = stations.findViewById(id(stations, "pager"));
        ListView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(id(stations, "listview_stations"));
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (((Station) list.getAdapter().getItem(row)).getNid() == nid) {
                // The row's own view is passed, and the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                return;
            }
        }
        throw new AssertionError("no station " + nid + " on tab " + page);
    }

    // A listener's tap on a station of the first tab until it plays, then back to the list.
    public void play(Activity stations, int nid) {
        tap(stations, 0, nid);
        // Up to 15 seconds of wall clock for the stream to start through the server.
        if (!until(service::isPlayerStarted, 15000)) {
            throw new AssertionError("station " + nid + " did not play");
        }
        // Goes back from the station screen the tap opened.
        top().onBackPressed();
        // Gives idle time to handle the finish, so the stations screen is on top again.
        run(200);
    }

    // The rows that a tab of the stations screen lists.
    public static List<Station> rows(Activity stations, int page) {
        ViewPager pager = stations.findViewById(id(stations, "pager"));
        View view = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
        List<Station> rows = new ArrayList<>();
        // A tab whose fragment has no view yet gives an empty list instead of an error.
        ListAdapter adapter = view == null ? null : ((ListView) view.findViewById(id(stations, "listview_stations"))).getAdapter();
        for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
            rows.add((Station) adapter.getItem(row));
        }
        return rows;
    }

    public static int id(Activity activity, String name) {
        // Returns 0 when there is no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    // Ends the process as the app asks: System.exit is refused here, so the test JVM lives on.
    public boolean ends_process(long millis) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is refused; that includes the call in
        // finally that puts the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exception is thrown inside System.exit on the calling thread. Only an exit
                // called from code run on this thread comes out of run to the catch below.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            run(millis);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // The old manager is restored even when an exit was caught.
            System.setSecurityManager(before);
        }
    }

    // Reads a private member of the app, where a test has to see state the app keeps to itself.
    @SuppressWarnings("unchecked")
    public static <T> T get_field(Object target, String name) {
        try {
            Field field = field(target.getClass(), name);
            // The cast is unchecked: a wrong T shows up as a ClassCastException at the caller.
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set_field(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get_static(Class<?> type, String name) throws ReflectiveOperationException {
        return (T) field(type, name).get(null);
    }

    private static void set_static(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up through the superclasses, so inherited fields are found; when a name repeats,
        // the nearest declaration wins.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
