/*
 * Drives the menu item screen at restaurant 101: option groups, options that open a quantity or
 * half picker, group limits and minimums, age terms and a service error. item, group, option and
 * pick reach views by child index, so the tests depend on the order in which the screen lays out
 * groups and options.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuItemTest extends AppTest {

    @Before
    public void logInAt101() {
        loginAt(101);
    }

    static MenuItemActivity item(int menuItemId) {
        return open(MenuItemActivity.class, new Intent().putExtra("menuItemId", menuItemId));
    }

    static View group(MenuItemActivity item, int group) {
        return ((ViewGroup) item.findViewById(R.id.llOptionGroups)).getChildAt(group);
    }

    static CheckBox option(MenuItemActivity item, int group, int option) {
        // The index counts option rows inside the group's llOptions, and each row holds a
        // chkOption checkbox.
        return (CheckBox) ((ViewGroup) group(item, group).findViewById(R.id.llOptions)).getChildAt(option).findViewById(R.id.chkOption);
    }

    /** Checks an option and answers the quantity picker that opens for it. */
    static void pick(MenuItemActivity item, int group, int option, boolean twice, int half) {
        // Checking an option opens the picker, which is taken as the latest dialog.
        option(item, group, option).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((CheckBox) picker.findViewById(R.id.chkDouble)).setChecked(twice);
        ((Spinner) picker.findViewById(R.id.cmbPizza)).setSelection(half);
        picker.findViewById(R.id.btnOk).performClick();
        idle();
    }

    @Test
    public void anItemIsAddedWithItsOptionsAndTheTotalGrows() throws Exception {
        tap(open(MenuCategoryListActivity.class, new Intent()), 0);
        Intent pizzas = started();
        // The list is built by hand so it can be stopped and later restarted, which makes it show
        // the new total.
        ActivityController<MenuItemListActivity> list = Robolectric.buildActivity(MenuItemListActivity.class, pizzas).setup();
        assertEquals("$0.00", text(list.get(), R.id.lblOrder));
        tap(list.get(), 0);
        // Pausing and stopping the list matches leaving it for the item screen.
        list.pause().stop();
        MenuItemActivity pizza = (MenuItemActivity) follow();
        assertEquals("Cheese Pizza", text(pizza, R.id.lblItemName));
        assertEquals("$12.00", text(pizza, R.id.lblPrice));
        Spinner size = group(pizza, 0).findViewById(R.id.cmbOption);
        assertEquals("Large (add $3.00)", size.getAdapter().getItem(1));
        // The size group is a spinner, while the toppings group shows checkboxes and hides its
        // spinner.
        assertEquals(View.GONE, group(pizza, 1).findViewById(R.id.cmbOption).getVisibility());
        assertEquals("Pepperoni (add $1.50)", option(pizza, 1, 0).getText().toString());

        option(pizza, 1, 0).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // A pizza topping asks for a half and whether to double it, not for a quantity.
        assertEquals(View.GONE, picker.findViewById(R.id.cmbQty).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.cmbPizza).getVisibility());
        ((CheckBox) picker.findViewById(R.id.chkDouble)).setChecked(true);
        picker.findViewById(R.id.btnOk).performClick();
        // Quantity position 1 is 2, which doubles the whole item.
        PickupTimeTest.choose(pizza, R.id.cmbQty, 1);
        size.setSelection(1);
        type(pizza, R.id.txtName, "Sam");
        type(pizza, R.id.txtInstructions, "well done");

        press(pizza, R.string.button_addtocart);
        assertToast(string(R.string.item_added));
        assertTrue(pizza.isFinishing());
        // 2 x (12.00 + 3.00 + 2 x 1.50) = 36.00, and 10.25 % tax
        list.restart().start().resume();
        assertEquals("$39.69", text(list.get(), R.id.lblOrder));
    }

    @Test
    public void anOptionReopensOnTheQuantityAndHalfItWasGiven() {
        MenuItemActivity pizza = item(11);
        // Option 3 of the toppings group asks for a quantity, and its picker has a single OK
        // button.
        option(pizza, 1, 3).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ArrayList<View> okButtons = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(okButtons, string(R.string.button_ok), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, okButtons.size());
        ((Spinner) picker.findViewById(R.id.cmbQty)).setSelection(1);
        picker.findViewById(R.id.btnOk).performClick();
        pick(pizza, 1, 0, false, 1);
        // Unchecking and checking again reopens the picker with the quantity last given.
        option(pizza, 1, 3).performClick();
        option(pizza, 1, 3).performClick();
        // The assertions read the dialog captured first, so they hold only because the same picker
        // dialog is shown again.
        assertEquals("2", ((Spinner) picker.findViewById(R.id.cmbQty)).getSelectedItem());
        option(pizza, 1, 0).performClick();
        option(pizza, 1, 0).performClick();
        assertEquals("Left Half", ((Spinner) picker.findViewById(R.id.cmbPizza)).getSelectedItem());
    }

    @Test
    public void aGroupOverItsLimitOrUnderItsMinimumShowsItsErrorAndSendsNothing() {
        MenuItemActivity pizza = item(11);
        pick(pizza, 1, 0, true, 0);
        // The doubled first topping counts twice, so 2 + 1 = 3 choices go over the group's limit
        // of 2.
        pick(pizza, 1, 1, false, 0);
        press(pizza, R.string.button_addtocart);
        assertEquals(View.VISIBLE, group(pizza, 1).findViewById(R.id.lblError).getVisibility());
        assertEquals("Please choose no more than 2", text(group(pizza, 1), R.id.lblError));
        assertFalse(pizza.isFinishing());

        MenuItemActivity wings = item(13);
        press(wings, R.string.button_addtocart);
        // Item 13's first group needs at least one choice, and none was made.
        assertEquals("Please choose at least 1", text(group(wings, 0), R.id.lblError));
        assertFalse(wings.isFinishing());
        // Neither item reached the order, so the total is still zero.
        assertEquals(0f, prefs().getCurrentTotal(), 0);
    }

    @Test
    public void anAgeRestrictedItemAsksForTheTerms() {
        MenuItemActivity declined = item(17);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the terms closes the item screen.
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(declined.isFinishing());

        item(17);
        terms = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        assertFalse(terms.isShowing());
        MenuItemActivity beer = item(17);
        // Once accepted, the terms are not asked again: the latest dialog is still the one already
        // dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, beer.findViewById(R.id.phNameField).getVisibility());
        press(beer, R.string.button_addtocart);
        assertToast(string(R.string.item_added));
    }

    @Test
    public void theServicesMessageIsShown() {
        // Item 99 is unknown to the service, whose message is shown as a toast.
        item(99);
        assertToast("That menu item is not available.");
    }
}
