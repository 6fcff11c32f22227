/*
 * Checks checkout for cash, card and gift-card payment at restaurant 101, with item 11 already in
 * the order. The payment spinner's positions 0, 1 and 2 choose cash, card and gift card. Each test
 * reads the outcome from toasts, dialogs, the next started intent or the screen finishing.
 * saveACard leaves one stored card and a new item in the order, so tests can check out again after
 * it.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.time.Clock;
import java.time.ZonedDateTime;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebService;

public class CheckoutTest extends AppTest {

    @Before
    public void orderAPizza() {
        loginAt(101);
        addToOrder(11);
    }

    static CheckoutActivity checkout(int payment) {
        CheckoutActivity checkout = open(CheckoutActivity.class, new Intent());
        // The payment argument is a spinner position, not a payment code.
        PickupTimeTest.choose(checkout, R.id.cmbPaymentType, payment);
        return checkout;
    }

    /**
     * month and year are spinner positions, not calendar values; month position 12 later shows as
     * Exp 12.
     */
    private static void newCard(Activity checkout, String number, int month, int year) {
        type(checkout, R.id.txtCCNumber, number);
        type(checkout, R.id.txtCCCVV, "123");
        type(checkout, R.id.txtBillingName, "Pat Lee");
        type(checkout, R.id.txtBillingAddress, "100 Main St");
        type(checkout, R.id.txtBillingZip, "60601");
        PickupTimeTest.choose(checkout, R.id.cmbMonth, month);
        PickupTimeTest.choose(checkout, R.id.cmbYear, year);
    }

    private static void submit(Activity checkout) {
        click(checkout, R.id.btnSubmit);
    }

    private static Spinner cards(Activity checkout) {
        return checkout.findViewById(R.id.cmbCards);
    }

    /** Pays with a new card and keeps it. */
    private void saveACard() {
        CheckoutActivity checkout = checkout(1);
        newCard(checkout, "4111111111111111", 12, 1);
        // performClick toggles the save box through its listener rather than only setting its
        // state.
        checkout.findViewById(R.id.chkSave).performClick();
        submit(checkout);
        // started() takes the completion intent off the queue, so later checks start from an empty
        // queue.
        assertEquals(CheckoutCompleteActivity.class.getName(), started().getComponent().getClassName());
        // A placed order is cleared, so an item is added again for the next checkout.
        addToOrder(11);
    }

    @Test
    public void aCashOrderIsPlacedAndKeptAsAUsual() throws Exception {
        CheckoutActivity checkout = checkout(0);
        assertEquals("Pat Lee", text(checkout, R.id.txtName));
        assertEquals("3125550100", text(checkout, R.id.txtPhone));
        assertEquals("pat@example.com", text(checkout, R.id.txtEmail));
        assertEquals("How would you like to pay?", text(checkout, R.id.txtPayment));
        assertEquals(3, ((Spinner) checkout.findViewById(R.id.cmbPaymentType)).getCount());
        type(checkout, R.id.txtUsual, "Friday night");
        submit(checkout);
        assertToast(string(R.string.checkout_usualadded));
        // Placing the order resets the stored order total to zero.
        assertEquals(0f, prefs().getCurrentTotal(), 0);

        Activity complete = follow();
        assertEquals("Thank you! Your order number is 1001.", text(complete, R.id.lblSuccess));
        assertEquals("Carry-out, as soon as possible", text(complete, R.id.lblSuccessInfo));
        // 13.23 is 12.00 × 1.1025, a 12.00 subtotal with the 10.25% tax that MenuItemTest's total
        // also uses.
        assertEquals("Total: $13.23", text(complete, R.id.lblSuccess2));
        assertEquals("Thank you for ordering from Corner Pizza!", text(complete, R.id.lblPostSubmitMsg));
        assertEquals("Join our rewards club", text(complete, R.id.lnkSuccess));
        press(complete, R.string.checkout_return);
        assertEquals(RestaurantListActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void nameThenPhoneThenEmailAreRequired() {
        CheckoutActivity checkout = checkout(0);
        type(checkout, R.id.txtEmail, "");
        // Clearing all three and then filling them back one at a time shows the order of checks:
        // name, then phone, then email.
        type(checkout, R.id.txtPhone, "");
        type(checkout, R.id.txtName, "");
        submit(checkout);
        assertToast("You must enter your name");
        type(checkout, R.id.txtName, "Pat");
        submit(checkout);
        assertToast("You must enter your phone number");
        type(checkout, R.id.txtPhone, "3125550100");
        submit(checkout);
        assertToast("You must enter your email address");
        // No screen was started, so none of the failed submits placed an order.
        assertNull(started());
    }

    @Test
    public void aNewCardIsCheckedBeforeItIsSentThenSavedAndReused() {
        CheckoutActivity checkout = checkout(1);
        // Card payment shows the flipper's child 1 and hides the saved-card layout while no card
        // is stored.
        assertEquals(1, ((ViewFlipper) checkout.findViewById(R.id.vfType)).getDisplayedChild());
        assertEquals(View.GONE, checkout.findViewById(R.id.savedCardlayout).getVisibility());
        submit(checkout);
        assertToast(string(R.string.checkout_ccfieldsrequired));
        // Position 0 in both date spinners fails the expiry check, and so does setting only the
        // year; once the month is set the number check runs, so expiry is checked before the
        // number.
        newCard(checkout, "4111111111111112", 0, 0);
        submit(checkout);
        assertToast(string(R.string.checkout_ccexpinvalid));
        PickupTimeTest.choose(checkout, R.id.cmbYear, 1);
        submit(checkout);
        assertToast(string(R.string.checkout_ccexpinvalid));
        PickupTimeTest.choose(checkout, R.id.cmbMonth, 1);
        submit(checkout);
        assertToast(string(R.string.checkout_ccnumberinvalid));
        assertNull(started());

        saveACard();
        checkout = checkout(1);
        assertEquals("Pat Lee", text(checkout, R.id.txtBillingName));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.savedCardlayout).getVisibility());
        // The saved card plus one other entry; after the deletion below only that entry is left
        // and the new-card fields show.
        assertEquals(2, cards(checkout).getCount());
        assertTrue(cards(checkout).getSelectedItem().toString().startsWith("VISA 1111 Exp 12"));
        // A saved card takes its CVV in txtCVV, not in the new card's txtCCCVV.
        type(checkout, R.id.txtCVV, "123");
        submit(checkout);
        assertEquals(CheckoutCompleteActivity.class.getName(), started().getComponent().getClassName());

        checkout = checkout(1);
        click(checkout, R.id.btnDelete);
        confirm();
        assertEquals(1, cards(checkout).getCount());
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.newCardlayout).getVisibility());
    }

    @Test
    public void aCardTheServiceRefusesIsOfferedForRemoval() throws Exception {
        saveACard();
        // The new service knows neither the saved card nor the login while the app still lists the
        // card, so the user logs in again and the service refuses the card.
        serve(WebService.readData(), NOON);
        loginAt(101);
        addToOrder(11);
        CheckoutActivity checkout = checkout(1);
        type(checkout, R.id.txtCVV, "123");
        submit(checkout);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The credit card information you supplied is invalid, would you like to remove it?", shadowOf(refused).getMessage().toString());
        confirm();
        // Confirming removes the refused card, leaving one entry, and no order is placed.
        assertEquals(1, cards(checkout).getCount());
        assertNull(started());
    }

    @Test
    public void aGiftCardIsRequiredAndCharged() {
        CheckoutActivity checkout = checkout(2);
        submit(checkout);
        assertToast(string(R.string.checkout_gcfieldsrequired));
        type(checkout, R.id.txtGCNumber, "6000111122223333");
        submit(checkout);
        assertEquals(CheckoutCompleteActivity.class.getName(), started().getComponent().getClassName());

        addToOrder(11);
        checkout = checkout(2);
        type(checkout, R.id.txtGCNumber, "6000111122223333");
        // The same gift card number is refused on the second order, which shows as checkout_failed
        // and starts nothing.
        submit(checkout);
        assertToast(string(R.string.checkout_failed));
        assertNull(started());
    }

    @Test
    public void aClosedRestaurantSaysSoAndClosesCheckout() throws Exception {
        // At 23:00 Chicago time the service reports the restaurant closed, and the notice appears
        // as soon as checkout opens.
        serve(WebService.readData(), Clock.fixed(ZonedDateTime.of(2026, 12, 16, 23, 0, 0, 0, CHICAGO).toInstant(), CHICAGO));
        loginAt(101);
        addToOrder(11);
        CheckoutActivity checkout = checkout(0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We are closed right now. Please order during our opening hours.", shadowOf(notice).getMessage().toString());

        submit(checkout);
        AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting shows a second dialog, not the notice again; its positive button finishes
        // checkout.
        assertFalse(closed == notice);
        confirm();
        assertTrue(checkout.isFinishing());
        assertNull(started());
    }
}
