package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherOpensTheRestaurantList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(RestaurantListActivity.class, launcher);

        Activity list = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
        assertEquals("Restaurants", ((TextView) list.findViewById(R.id.lblTitle)).getText().toString());
    }
}
