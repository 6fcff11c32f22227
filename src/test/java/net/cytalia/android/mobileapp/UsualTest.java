/*
 * Keeps two placed orders at restaurant 101 as usuals, then checks the usual list: tapping one
 * makes it the current order, and a long press deletes one after a confirm. Each order is placed
 * through CheckoutTest.checkout with a name typed in the checkout's usual field, so each usual
 * holds the items of the order placed with it.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

public class UsualTest extends AppTest {

    /** Places two cash orders that are kept as usuals. */
    @Before
    public void keepTwoUsuals() {
        loginAt(101);
        addToOrder(11);
        addToOrder(11);
        placeAs("Friday night");
        addToOrder(12);
        placeAs("Lunch");
    }

    private static void placeAs(String usual) {
        CheckoutActivity checkout = CheckoutTest.checkout(0);
        type(checkout, R.id.txtUsual, usual);
        click(checkout, R.id.btnSubmit);
        started();
    }

    /**
     * Friday night holds two item 11, hence "2 Item(s)". The current total is 0 before the tap
     * because placing the orders emptied the order. After confirming, the total is 24.00 + 2.46
     * tax = 26.46, and the list closes.
     */
    @Test
    public void aTappedUsualBecomesTheOrder() {
        UsualListActivity usuals = open(UsualListActivity.class, new Intent());
        assertEquals(2, usuals.getListAdapter().getCount());
        assertEquals("Friday night", text(row(usuals, 0), R.id.lblName));
        assertEquals("2 Item(s) in this order", text(row(usuals, 0), R.id.lblItems));
        assertEquals(0f, prefs().getCurrentTotal(), 0);

        tap(usuals, 0);
        confirm();
        assertToast(string(R.string.usual_set));
        assertTrue(usuals.isFinishing());
        assertEquals(26.46f, prefs().getCurrentTotal(), 0.001);
    }

    /**
     * The delete only happens after confirm(), after which Lunch is the only usual left.
     */
    @Test
    public void aLongPressDeletesAUsualAfterTheConfirm() {
        UsualListActivity usuals = open(UsualListActivity.class, new Intent());
        longPressMenu(usuals, R.id.contextmenu_delete, 0);
        confirm();
        assertToast(string(R.string.usual_deleted));
        assertEquals(1, usuals.getListAdapter().getCount());
        assertEquals("Lunch", text(row(usuals, 0), R.id.lblName));
    }
}
