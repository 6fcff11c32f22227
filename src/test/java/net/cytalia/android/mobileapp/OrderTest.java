/*
 * Builds orders at restaurant 101 through the item and pickup screens and checks what the order
 * screen shows and does: lines with their options, subtotal, delivery, tax, tip and total,
 * coupons, the quantity and delete menu, and the minimum-order check. Items go in through
 * addToOrder and MenuItemTest, then order() opens a fresh order screen that reads the order as it
 * stands. Item 11 costs $12.00 and item 12 costs $14.00, and each total is subtotal plus delivery
 * plus tax plus tip. Dialogs are reached through Robolectric's latest-dialog shadows and answered
 * with confirm().
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OrderTest extends AppTest {

    @Before
    public void logInAt101() {
        loginAt(101);
    }

    private static OrderActivity order() {
        return open(OrderActivity.class, new Intent());
    }

    /**
     * The name and instruction typed on the item become "Cheese Pizza for Sam (well done)". The
     * picked option shows as "Pepperoni (Left Half)" at $1.50. The subtotal $27.50 is 12.00 + 1.50
     * for the pizza plus 14.00 for item 12. The total $30.32 adds the $2.82 tax and no delivery,
     * and the tip row stays hidden while no tip is set.
     */
    @Test
    public void theOrderShowsItsItemsWithTheirOptionsAndTotals() {
        MenuItemActivity pizza = MenuItemTest.item(11);
        MenuItemTest.pick(pizza, 1, 0, false, 1);
        type(pizza, R.id.txtName, "Sam");
        type(pizza, R.id.txtInstructions, "well done");
        press(pizza, R.string.button_addtocart);
        addToOrder(12);

        OrderActivity order = order();
        assertEquals(2, order.getListAdapter().getCount());
        View first = row(order, 0);
        assertEquals("Cheese Pizza for Sam (well done)", text(first, R.id.lblItemName));
        assertEquals("1", text(first, R.id.lblQty));
        assertEquals("$12.00", text(first, R.id.lblPrice));
        View pepperoni = ((ViewGroup) first.findViewById(R.id.llSubItems)).getChildAt(1);
        assertEquals("Pepperoni (Left Half)", text(pepperoni, R.id.lblItemName));
        assertEquals("$1.50", text(pepperoni, R.id.lblPrice));
        assertEquals("$27.50", text(order, R.id.lblSubtotal));
        assertEquals("$0.00", text(order, R.id.lblDelivery));
        assertEquals("$2.82", text(order, R.id.lblTax));
        assertEquals(View.GONE, order.findViewById(R.id.tbrTip).getVisibility());
        assertEquals("$30.32", text(order, R.id.lblTotal));

        click(order, R.id.btnCheckout);
        assertEquals(CheckoutActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Choosing type position 2 and confirming the notice makes the order a delivery. One item 11
     * then costs 12.00 + 3.00 delivery + 1.23 tax = 16.23, which prefs keeps as the current total.
     */
    @Test
    public void aDeliveryOrderCarriesTheDeliveryCharge() {
        PickupTimeActivity pickup = open(PickupTimeActivity.class, new Intent().putExtra("restaurantId", 101));
        PickupTimeTest.choose(pickup, R.id.cmbType, 2);
        click(pickup, R.id.btnSelect);
        confirm();
        addToOrder(11);
        assertEquals("$3.00", text(order(), R.id.lblDelivery));
        assertEquals(16.23f, prefs().getCurrentTotal(), 0.001);
    }

    /**
     * With one item 11, the $12.00 subtotal is under the coupon's $20.00 minimum. A second item
     * brings it to $24.00, and SAVE5 takes $5.00 off, leaving $19.00 with the coupon as a third,
     * disabled row. The code is still in the field, so the next click repeats it and is refused as
     * used. An unknown code adds no row.
     */
    @Test
    public void aCouponAppliesOnceAndTheServicesTextShows() {
        addToOrder(11);
        OrderActivity order = order();
        type(order, R.id.txtCoupon, "SAVE5");
        click(order, R.id.btnAddCoupon);
        assertToast("That coupon needs an order of $20.00.");

        addToOrder(11);
        click(order, R.id.btnAddCoupon);
        assertToast("Coupon applied: $5.00 off.");
        assertEquals(3, order.getListAdapter().getCount());
        assertFalse(order.getListAdapter().isEnabled(2));
        assertEquals("$19.00", text(order, R.id.lblSubtotal));
        click(order, R.id.btnAddCoupon);
        assertToast("That coupon has already been used.");
        type(order, R.id.txtCoupon, "FREEPIZZA");
        click(order, R.id.btnAddCoupon);
        assertToast("That coupon code is unknown.");
        assertEquals(3, order.getListAdapter().getCount());
    }

    /**
     * Two item 11 make a $24.00 subtotal, so the 15% button fills in 3.60, and the total becomes
     * 24.00 + 2.46 tax + 3.60 = 30.06.
     */
    @Test
    public void theTipPickerSetsAPercentOfTheSubtotal() {
        addToOrder(11);
        addToOrder(11);
        OrderActivity order = order();
        click(order, R.id.btnAddTip);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        tip.findViewById(R.id.btnAddTip15).performClick();
        assertEquals("3.60", text(tip.findViewById(R.id.txtTip), R.id.txtTip));
        confirm();
        assertToast("Tip Set!");
        assertEquals(View.VISIBLE, order.findViewById(R.id.tbrTip).getVisibility());
        assertEquals("$3.60", text(order, R.id.lblTip));
        assertEquals("$30.06", text(order, R.id.lblTotal));

        // Germany's locale writes decimals with a comma, yet the 10% tip must still count as 2.40
        // so that the total is 24.00 + 2.46 + 2.40 = 28.86. The old default is restored in finally
        // so that later tests keep their locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            order = order();
            click(order, R.id.btnAddTip);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAddTip10).performClick();
            confirm();
            assertEquals(28.86f, prefs().getCurrentTotal(), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Spinner position 2 sets quantity 3 on row 1 (item 12), so the subtotal is 12.00 + 3 × 14.00
     * = 54.00. Deleting row 0 waits for confirm(): the count is still 2 before it and 1 after,
     * leaving Diablo Pizza.
     */
    @Test
    public void theLongPressMenuChangesAQuantityAndDeletesAnItem() {
        addToOrder(11);
        addToOrder(12);
        OrderActivity order = order();
        longPressMenu(order, R.id.contextmenu_updatequantity, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.cmbQty)).setSelection(2);
        picker.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals("3", text(row(order, 1), R.id.lblQty));
        assertEquals("$54.00", text(order, R.id.lblSubtotal));

        longPressMenu(order, R.id.contextmenu_delete, 0);
        assertEquals(2, order.getListAdapter().getCount());
        confirm();
        assertEquals(1, order.getListAdapter().getCount());
        assertEquals("Diablo Pizza", text(row(order, 0), R.id.lblItemName));

        // The coupon field's long press reaches the list, but the footer rows have no item menu
        Dialog latest = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.txtCoupon).performLongClick();
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    /**
     * Item 16 alone stays under the $10.00 minimum, so checkout shows the reason as a toast and
     * starts no screen.
     */
    @Test
    public void anOrderUnderTheMinimumShowsWhyInsteadOfCheckingOut() {
        addToOrder(16);
        OrderActivity order = order();
        click(order, R.id.btnCheckout);
        assertToast("The minimum order is $10.00.");
        assertNull(started());
    }
}
