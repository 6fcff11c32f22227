/*
 * Base for the screen tests: each test gets a newly started WebService on a fixed clock and
 * cleared helper preferences, then drives activities through Robolectric with helpers that open,
 * click, type and read views. Every helper that acts idles the main looper afterwards, so posted
 * work is finished before the next assertion. follow and started both take the next started intent
 * from the same queue, so a test uses one of them per launched screen. login, loginAt and
 * addToOrder build on these to reach the order state most tests begin from.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WebService;

/**
 * Runs the app's screens against a fresh stand-in service, whose clock stands at noon in Chicago
 * on a Wednesday.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final ZoneId CHICAGO = ZoneId.of("America/Chicago");
    /**
     * A fixed clock keeps the service's time-dependent answers, such as opening hours, the same on
     * every run.
     */
    static final Clock NOON = Clock.fixed(ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, CHICAGO).toInstant(), CHICAGO);

    protected WebService service;

    @Before
    public void startService() throws Exception {
        // Each test has a new application, so the helper's static preferences are dropped
        for (String name : new String[] {"mPreferences", "mEditor"}) {
            Field field = PreferenceHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            // The first null is the instance argument, which reflection ignores for a static
            // field; the second null clears the field.
            field.set(null, null);
        }
        service = Host.start(WebService.readData(), NOON);
    }

    @After
    public void stopService() {
        // Stopping frees the base address so the next test's service can bind it.
        service.stop();
    }

    /** Serves other data or another clock from now on. */
    protected void serve(JSONObject data, Clock clock) throws Exception {
        // The old service is stopped first because the new one binds the same base URL.
        service.stop();
        service = Host.start(data, clock);
    }

    protected PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the app started last. */
    protected static Activity follow() throws Exception {
        // Robolectric removes the intent it returns, so a later started() or follow() sees the
        // next one, or null when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Clicks the view that shows a label, such as a button that has no id. */
    protected static void press(Activity screen, int label) {
        ArrayList<View> views = new ArrayList<>();
        // Matches views whose text contains the label, ignoring case; the first match is clicked,
        // and no match throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(views, string(label), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    /** Chooses an entry of a row's long-press menu. */
    protected static void longPressMenu(Activity screen, int menuItem, final int position) {
        // The fake item carries only a list position: its menu info has a null view and id 0, so
        // the screen can use just the position.
        screen.onContextItemSelected(new RoboMenuItem(menuItem) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    /** Answers the latest dialog's positive button. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Setting text does not idle the looper, so any listener work waits for the next click.
     */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static View row(ListActivity screen, int position) {
        // Builds a fresh row view from the adapter, with no recycled view.
        return screen.getListAdapter().getView(position, null, screen.getListView());
    }

    protected static void tap(ListActivity screen, int position) {
        // The click passes a null view with the adapter's item id, so the handler must not need
        // the row view.
        screen.getListView().performItemClick(null, position, screen.getListAdapter().getItemId(position));
        idle();
    }

    protected static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Logs in the seed user and orders from the restaurant with the given id. */
    protected void loginAt(int restaurantId) {
        login();
        prefs().setCurrentRestaurant(restaurantId);
        prefs().savePreferences();
    }

    /** Adds a menu item to the order through its screen, with the options it starts with. */
    protected static void addToOrder(int menuItemId) {
        MenuItemActivity item = open(MenuItemActivity.class, new Intent().putExtra("menuItemId", menuItemId));
        press(item, R.string.button_addtocart);
    }

    /** Logs in the seed user through the login screen. */
    protected static void login() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.txtUserName, "pat@example.com");
        type(login, R.id.txtPassword, "secret1");
        click(login, R.id.btnLogin);
    }
}
