/*
 * Checks restaurant 101's pickup-time screen: the order types, the dates and times each type
 * offers, the time estimate, the restaurant's notice for delivery, and the refusals when no type
 * or time is chosen. pickup() logs in and opens the screen. choose() and label() pick and read
 * spinner entries and are shared with OrderTest. The dates and times follow from the NOON clock
 * the data is served with.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebService;

public class PickupTimeTest extends AppTest {

    private PickupTimeActivity pickup() {
        login();
        return open(PickupTimeActivity.class, new Intent().putExtra("restaurantId", 101));
    }

    /**
     * Idling after the selection lets the screen's reaction to it run before the test reads
     * dependent spinners or labels.
     */
    static void choose(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    static String label(android.app.Activity screen, int spinner, int position) {
        return ((Spinner) screen.findViewById(spinner)).getAdapter().getItem(position).toString();
    }

    /**
     * Carry-out, at position 1, offers six dates from Wednesday, December 16 to Tuesday, December
     * 22, 2026, which are seven calendar days with one left out. The first time is ASAP with its
     * estimate shown, and selecting opens the menu.
     */
    @Test
    public void aCarryOutTimeIsSentAndTheMenuOpens() {
        PickupTimeActivity pickup = pickup();
        Spinner types = pickup.findViewById(R.id.cmbType);
        assertEquals(5, types.getCount());
        assertEquals("Carry-out", label(pickup, R.id.cmbType, 1));
        assertEquals("In-store", label(pickup, R.id.cmbType, 4));

        choose(pickup, R.id.cmbType, 1);
        Spinner dates = pickup.findViewById(R.id.cmbDate);
        assertEquals(6, dates.getCount());
        assertEquals("Wednesday, December 16, 2026", label(pickup, R.id.cmbDate, 0));
        assertEquals("Tuesday, December 22, 2026", label(pickup, R.id.cmbDate, 5));
        assertEquals("ASAP", label(pickup, R.id.cmbTime, 0));
        assertEquals("12:45 PM", label(pickup, R.id.cmbTime, 1));
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.lblEstimate).getVisibility());
        assertEquals("Ready in approximately 20 minutes", text(pickup, R.id.lblEstimate));

        click(pickup, R.id.btnSelect);
        assertEquals(MenuCategoryListActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Delivery, at position 2, shows its own 45-minute ASAP estimate. A set time hides the
     * estimate but keeps its space. Selecting first shows the restaurant's notice and starts
     * nothing, and only confirming it opens the delivery address screen.
     */
    @Test
    public void aDeliveryShowsTheRestaurantsNoticeThenTheAddress() {
        PickupTimeActivity pickup = pickup();
        choose(pickup, R.id.cmbType, 2);
        assertEquals("ASAP", label(pickup, R.id.cmbTime, 0));
        assertEquals("Delivered in approximately 45 minutes", text(pickup, R.id.lblEstimate));
        choose(pickup, R.id.cmbTime, 1);
        assertEquals(View.INVISIBLE, pickup.findViewById(R.id.lblEstimate).getVisibility());

        click(pickup, R.id.btnSelect);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delivery orders may take longer on weekends.", shadowOf(notice).getMessage().toString());
        assertNull(started());
        confirm();
        assertEquals(DeliveryActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * Closing the first restaurant on all seven weekdays leaves no date to offer. Selecting with
     * no type, and then with a type but no date, each gives its own message and starts nothing.
     */
    @Test
    public void aTypeAndATimeAreRequired() throws Exception {
        JSONObject data = WebService.readData();
        data.getJSONArray("restaurants").getJSONObject(0).getJSONObject("Hours")
                .put("ClosedOn", new JSONArray("[MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY]"));
        serve(data, NOON);
        PickupTimeActivity pickup = pickup();
        click(pickup, R.id.btnSelect);
        assertToast("Please select an order type.");

        choose(pickup, R.id.cmbType, 1);
        assertEquals(0, ((Spinner) pickup.findViewById(R.id.cmbDate)).getCount());
        click(pickup, R.id.btnSelect);
        assertToast("No valid time is available for that date/type.  Please select a different date or order type.");
        assertNull(started());
    }
}
