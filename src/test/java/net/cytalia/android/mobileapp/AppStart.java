/*
 * Starts the web service on the system clock, builds whichever activity the package marks as
 * launcher and lets its queued work finish. It then prints the title and each row's name, address
 * and description, and stops the service whatever happens.
 */
package net.cytalia.android.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebService;

/**
 * The start (README): runs the stand-in service and the app's launcher activity in Robolectric,
 * its host, and prints what the first screen shows. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebService service = Host.start(WebService.readData(), Clock.systemDefaultZone());
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launcher comes from the package manager's launch intent and is loaded by class
            // name, so it follows the manifest rather than a fixed class.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // The cast assumes the launcher is a ListActivity; any other screen fails here with
            // ClassCastException.
            ListActivity screen = (ListActivity) Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling the main looper runs the work the screen posted, such as filling the list,
            // before anything is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println(((TextView) screen.findViewById(R.id.lblTitle)).getText());
            ListAdapter rows = screen.getListAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // A null convertView makes the adapter build a new row for each position.
                View row = rows.getView(i, null, screen.getListView());
                System.out.println("  " + text(row, R.id.lblLocationName) + " | " + text(row, R.id.lblAddress) + " | " + text(row, R.id.lblDescription));
            }
        } finally {
            service.stop();
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
