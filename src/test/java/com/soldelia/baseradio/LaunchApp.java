/*
 * Runs the app under Robolectric from its launcher through AppHost. It allows up to 15 seconds for
 * the stations screen to open and then 8 more seconds of app time before reporting what the screen
 * shows. For each tab it prints the title, marks the current one, and lists every row's name and
 * description. It then draws the window into a PNG under target and prints the message of any
 * alert dialog still showing, and stops the host last.
 */
package com.soldelia.baseradio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.soldelia.baseradio.activities.StationsActivity;
import com.soldelia.baseradio.models.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, from its launcher against the stand-in station server,
 * then prints what the stations screen shows and saves it as target/stations-screen.png.
 * Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The result of until is ignored: if the screen never opens, the run goes on and the null
        // check below reports what is on top instead.
        host.until(() -> host.find(StationsActivity.class) != null, 15000);
        // Main-looper time, background threads and the network all advance, so the tabs can fill
        // before they are read.
        host.run(8000);

        Activity activity = host.find(StationsActivity.class);
        if (activity == null) {
            System.out.println("The stations screen did not open; on screen: " + host.top());
        } else {
            ViewPager pager = activity.findViewById(AppHost.id(activity, "pager"));
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                System.out.println("Tab " + pager.getAdapter().getPageTitle(page) + (page == pager.getCurrentItem() ? " (shown)" : ""));
                for (Station station : AppHost.rows(activity, page)) {
                    System.out.println("  " + station.getName() + " | " + station.getDescription());
                }
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view must be laid out: a width or height of zero makes createBitmap throw.
            // GraphicsMode NATIVE is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/stations-screen.png")) {
                // PNG is lossless, so the quality of 100 has no effect; the target directory must
                // already exist or the stream cannot open.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/stations-screen.png");
        }
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing are printed, as their shadow is what gives the
            // message.
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
        }
        host.stop();
    }
}
