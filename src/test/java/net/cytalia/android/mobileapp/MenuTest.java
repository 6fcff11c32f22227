/*
 * Drives the menu screens of restaurant 101 through Robolectric: the category list, a category's
 * item list, the sub-item chooser, the options menu and the upsell list that the order link opens.
 * Each test logs in, opens the category list through categories() and then follows the activity
 * each tap or click starts, so screens are reached in the order a user reaches them. Rows are read
 * by position, so the assertions depend on the order of categories and items in the served data.
 * Helpers such as tap, follow, row, text and started come from AppTest.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu's categories, a category's items and the upsell list. */
public class MenuTest extends AppTest {

    /**
     * Runs before every test, so every screen here opens for a logged-in user at restaurant 101;
     * withoutUpsellItemsTheLinkGoesStraightToTheOrder switches to 102 afterwards.
     */
    @Before
    public void logInAt101() {
        loginAt(101);
    }

    private MenuCategoryListActivity categories() {
        return open(MenuCategoryListActivity.class, new Intent());
    }

    /**
     * Category 0 (Pizza) has a photo, so its image frame shows, and category 1 has none, so its
     * frame is gone. Tapping category 1 opens its two items. Wings shows its price and a pepper
     * image twice as wide as it is tall. Garlic bread hides its price, and its pepper image has
     * zero width.
     */
    @Test
    public void theCategoriesShowWithTheirPhotosAndOpenTheirItems() throws Exception {
        MenuCategoryListActivity categories = categories();
        assertEquals(3, categories.getListAdapter().getCount());
        View pizza = row(categories, 0);
        assertEquals("Pizza", text(pizza, R.id.lblCategoryName));
        assertEquals("Baked in a stone oven", text(pizza, R.id.lblDescription));
        assertEquals(View.VISIBLE, pizza.findViewById(R.id.flImage).getVisibility());
        assertEquals(View.GONE, row(categories, 1).findViewById(R.id.flImage).getVisibility());

        tap(categories, 1);
        MenuItemListActivity sides = (MenuItemListActivity) follow();
        assertEquals(2, sides.getListAdapter().getCount());
        View wings = row(sides, 0);
        assertEquals("Wings (6)", text(wings, R.id.lblItemName));
        assertEquals("$9.00", text(wings, R.id.lblPrice));
        View pepper = wings.findViewById(R.id.imgPepper);
        assertEquals(2 * pepper.getLayoutParams().height, pepper.getLayoutParams().width);
        View garlicBread = row(sides, 1);
        assertEquals(View.GONE, garlicBread.findViewById(R.id.lblPrice).getVisibility());
        assertEquals(0, garlicBread.findViewById(R.id.imgPepper).getLayoutParams().width);
    }

    /**
     * Evicting the photo from Picasso's cache makes row 0's getView start a real download instead
     * of hitting the cache. The same row is then reused for item 1 while that download may still
     * run. The check is that the late download never lands in the reused row, which must keep
     * R.drawable.noimage.
     */
    @Test
    public void aRowReusedForAnItemWithoutAPhotoKeepsThePlaceholder() throws Exception {
        tap(categories(), 0);
        // The pizza list is only created, from the intent the tap started; creating it is enough
        // for its list adapter to hold the items read below.
        MenuItemListActivity pizzas = Robolectric.buildActivity(MenuItemListActivity.class, started()).create().get();
        ListAdapter items = pizzas.getListAdapter();
        String photo = ((JSONObject) items.getItem(0)).optString("ThumbnailUrl");
        Picasso.with(pizzas).invalidate(photo);
        View row = items.getView(0, null, pizzas.getListView());
        items.getView(1, row, pizzas.getListView());

        // The same photo, asked for again, arrives with the row's download when that still runs
        final boolean[] loaded = {false};
        // Success and error both end the wait, since all that matters is that the row's download
        // has finished, not whether it worked.
        Picasso.with(pizzas).load(photo).resize(50, 50).centerCrop().into(new ImageView(pizzas), new Callback() {
            public void onSuccess() {
                loaded[0] = true;
            }

            public void onError() {
                loaded[0] = true;
            }
        });
        // Each round advances the main looper by 100 ms so that Picasso's results posted there are
        // delivered, then sleeps 10 ms so its background thread can progress. The 1000 rounds
        // bound the real wait at about 10 s before the assertion fails.
        for (int i = 0; !loaded[0] && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(loaded[0]);
        ImageView image = row.findViewById(R.id.imgMenuItem);
        assertEquals(R.drawable.noimage, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Wings has sub items, so tapping it opens a chooser that lists each one as name and price;
     * choosing entry 1 ("Wings (12) $16.00") starts item 14. Garlic bread, tapped next, starts
     * item 15.
     */
    @Test
    public void anItemWithSubItemsOpensTheChosenOne() throws Exception {
        tap(categories(), 1);
        MenuItemListActivity sides = (MenuItemListActivity) follow();
        tap(sides, 0);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wings (12) $16.00", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(14, started().getIntExtra("menuItemId", 0));

        tap(sides, 1);
        assertEquals(15, started().getIntExtra("menuItemId", 0));
    }

    /**
     * Category 2's third row, Water, hides its price label.
     */
    @Test
    public void aFreeItemShowsNoPrice() throws Exception {
        tap(categories(), 2);
        MenuItemListActivity drinks = (MenuItemListActivity) follow();
        assertEquals("Water", text(row(drinks, 2), R.id.lblItemName));
        assertEquals(View.GONE, row(drinks, 2).findViewById(R.id.lblPrice).getVisibility());
    }

    /**
     * started() is read after every click, so each assertion checks the intent of the click just
     * before it.
     */
    @Test
    public void theOptionsMenuOpensPickupTimeOrderAndUsuals() {
        MenuCategoryListActivity categories = categories();
        shadowOf(categories).clickMenuItem(R.id.menu_pickup);
        assertEquals(PickupTimeActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(categories).clickMenuItem(R.id.menu_order);
        assertEquals(OrderActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(categories).clickMenuItem(R.id.menu_usual);
        assertEquals(UsualListActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * The order label reads $0.00 while the order is empty. The first click opens the upsell list,
     * whose second row starts Lemonade (item 16). The second click from the same category screen
     * goes straight to the order, so the upsell list is offered only once.
     */
    @Test
    public void theOrderLinkOpensTheUpsellListOnceThenTheOrder() throws Exception {
        MenuCategoryListActivity categories = categories();
        assertEquals("$0.00", text(categories, R.id.lblOrder));
        click(categories, R.id.lblOrder);
        UpsellListActivity upsell = (UpsellListActivity) follow();
        assertEquals("Would you like to try:", text(upsell, R.id.lblTitle));
        assertEquals(2, upsell.getListAdapter().getCount());
        assertEquals("Lemonade", text(row(upsell, 1), R.id.lblItemName));
        tap(upsell, 1);
        assertEquals(16, started().getIntExtra("menuItemId", 0));

        click(categories, R.id.lblOrder);
        assertEquals(OrderActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * The restaurant choice is saved before the screen opens. With no upsell items at 102, the
     * upsell screen starts the order screen and finishes itself at once.
     */
    @Test
    public void withoutUpsellItemsTheLinkGoesStraightToTheOrder() {
        prefs().setCurrentRestaurant(102);
        prefs().savePreferences();
        UpsellListActivity upsell = open(UpsellListActivity.class, new Intent());
        assertEquals(OrderActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(upsell.isFinishing());
    }
}
