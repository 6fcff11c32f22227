/*
 * Opens a restaurant's dashboard from the list and checks the intent each button starts: app
 * screens that carry the restaurant's ID, and map, dial and web intents built from its data.
 * dashboard() taps a list row and follows to the started screen. intentOf() clicks a button and
 * returns what it started. The restaurant at position 0 has all its links. The one at position 1
 * lacks its phone and web links and has an external catering menu.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class RestaurantTest extends AppTest {

    /**
     * Registers one activity that takes ACTION_VIEW and ACTION_DIAL for the http, https, geo and
     * tel schemes in the default category. Robolectric's package manager starts with no such
     * activity, so without this these intents would not resolve to any activity.
     */
    @Before
    public void installViewerAndDialer() {
        // The apps that a device has for web pages, maps and calls
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("example.viewer", "example.viewer.Main");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[] {"http", "https", "geo", "tel"}) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(viewer, filter);
    }

    private Activity dashboard(int position) throws Exception {
        tap(open(RestaurantListActivity.class, new Intent()), position);
        return follow();
    }

    private static Intent intentOf(Activity dashboard, int button) {
        click(dashboard, button);
        return started();
    }

    /**
     * Order and feedback start app screens carrying ID 101, while catering carries 103. The map
     * intent puts latitude and longitude at six decimals, then the name and URL-encoded address in
     * q, then zoom 10. The call button uses ACTION_DIAL, so it only dials.
     */
    @Test
    public void theDashboardOpensEachOfItsJobs() throws Exception {
        Activity dashboard = dashboard(0);
        assertEquals("Corner Pizza", text(dashboard, R.id.lblTitle));
        assertEquals("Downtown", text(dashboard, R.id.btnLocation));

        Intent order = intentOf(dashboard, R.id.btnOrder);
        assertEquals(PickupTimeActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(101, order.getIntExtra("restaurantId", 0));
        assertEquals(103, intentOf(dashboard, R.id.btnCatering).getIntExtra("restaurantId", 0));
        assertEquals("geo:41.881900,-87.627800?q=Corner+Pizza 100+Main+St%2C+Chicago%2C+IL&z=10", intentOf(dashboard, R.id.btnMap).getDataString());
        Intent call = intentOf(dashboard, R.id.btnCall);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:3125550101", call.getDataString());
        assertEquals("https://example.com/facebook/cornerpizza", intentOf(dashboard, R.id.btnFacebook).getDataString());
        assertEquals("https://example.com/twitter/cornerpizza", intentOf(dashboard, R.id.btnTwitter).getDataString());
        assertEquals("https://example.com/instagram/cornerpizza", intentOf(dashboard, R.id.btnInstagram).getDataString());
        assertEquals("https://example.com/youtube/cornerpizza", intentOf(dashboard, R.id.btnYoutube).getDataString());
        assertEquals("http://cornerpizza.example.com", intentOf(dashboard, R.id.btnWebsite).getDataString());
        Intent feedback = intentOf(dashboard, R.id.btnFeedback);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(101, feedback.getIntExtra("restaurantId", 0));
        assertEquals(UsualListActivity.class.getName(), intentOf(dashboard, R.id.btnUsuals).getComponent().getClassName());
    }

    /**
     * Buttons for links the restaurant lacks are gone while the map stays. Catering with an
     * external menu opens that page with ACTION_VIEW instead of an app screen.
     */
    @Test
    public void buttonsWithoutDataAreHiddenAndAnExternalMenuOpensItsPage() throws Exception {
        Activity dashboard = dashboard(1);
        for (int button : new int[] {R.id.btnCall, R.id.btnFacebook, R.id.btnTwitter, R.id.btnInstagram, R.id.btnYoutube, R.id.btnWebsite}) {
            assertEquals(View.GONE, dashboard.findViewById(button).getVisibility());
        }
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.btnMap).getVisibility());
        Intent catering = intentOf(dashboard, R.id.btnCatering);
        assertEquals(Intent.ACTION_VIEW, catering.getAction());
        assertEquals("https://example.com/catering/northside", catering.getDataString());
    }
}
