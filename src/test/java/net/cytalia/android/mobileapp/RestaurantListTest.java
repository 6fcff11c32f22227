/*
 * Checks the restaurant list the app launches into: rows for the app's restaurants, the last used
 * restaurant moved to the top with a star, and the cases of one and of no restaurant.
 * withRestaurants cuts the served data down to a given number of restaurants, which serve() then
 * serves with the NOON clock.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.WebService;

public class RestaurantListTest extends AppTest {

    /**
     * The package manager's launch intent names the list, so this is the launcher's screen. Opened
     * with that intent, the list shows two restaurants, and Downtown, not used yet, hides its
     * star.
     */
    @Test
    public void theLauncherListsTheAppsRestaurants() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RestaurantListActivity.class.getName(), launch.getComponent().getClassName());

        RestaurantListActivity list = open(RestaurantListActivity.class, launch);
        assertEquals("Restaurants", text(list, R.id.lblTitle));
        assertEquals(2, list.getListAdapter().getCount());
        View downtown = row(list, 0);
        assertEquals("Downtown", text(downtown, R.id.lblLocationName));
        assertEquals("100 Main St, Chicago, IL", text(downtown, R.id.lblAddress));
        assertEquals("Across from the park", text(downtown, R.id.lblDescription));
        assertEquals(View.GONE, downtown.findViewById(R.id.imgStar).getVisibility());
        assertEquals("Northside", text(row(list, 1), R.id.lblLocationName));
    }

    /**
     * Tapping Northside opens its dashboard. On the next opening it comes first, its description
     * replaced by "Recently Used" and its star shown.
     */
    @Test
    public void theLastUsedRestaurantMovesToTheTopWithItsStar() throws Exception {
        tap(open(RestaurantListActivity.class, new Intent()), 1);
        assertEquals(RestaurantActivity.class.getName(), started().getComponent().getClassName());

        RestaurantListActivity again = open(RestaurantListActivity.class, new Intent());
        View top = row(again, 0);
        assertEquals("Northside", text(top, R.id.lblLocationName));
        assertEquals("Recently Used", text(top, R.id.lblDescription));
        assertEquals(View.VISIBLE, top.findViewById(R.id.imgStar).getVisibility());
    }

    /**
     * With a single restaurant the list does not stay; it starts that restaurant's dashboard
     * directly.
     */
    @Test
    public void oneRestaurantOpensItsDashboard() throws Exception {
        serve(withRestaurants(1), NOON);
        open(RestaurantListActivity.class, new Intent());
        Activity dashboard = follow();
        assertTrue(dashboard instanceof RestaurantActivity);
        assertEquals("Downtown", text(dashboard, R.id.btnLocation));
    }

    /**
     * With no restaurant the app shows the deactivated message and the list finishes.
     */
    @Test
    public void noRestaurantIsADeactivatedApp() throws Exception {
        serve(withRestaurants(0), NOON);
        RestaurantListActivity list = open(RestaurantListActivity.class, new Intent());
        assertToast(string(R.string.app_deactivated));
        assertTrue(list.isFinishing());
    }

    /**
     * Removes entries from the end until count remain, so the first restaurants of the data are
     * kept; a count at or above the length leaves the data as read.
     */
    private static JSONObject withRestaurants(int count) throws Exception {
        JSONObject data = WebService.readData();
        JSONArray restaurants = data.getJSONArray("restaurants");
        while (restaurants.length() > count) {
            restaurants.remove(restaurants.length() - 1);
        }
        return data;
    }
}
