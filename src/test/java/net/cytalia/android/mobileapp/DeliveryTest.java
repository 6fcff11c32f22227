/*
 * Checks the delivery address screen at restaurant 101: an address inside the area is kept and
 * opens the menu, and one outside it is refused and not kept.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

public class DeliveryTest extends AppTest {

    @Before
    public void logInAt101() {
        loginAt(101);
    }

    private static DeliveryActivity address(String zipCode) {
        DeliveryActivity delivery = open(DeliveryActivity.class, new Intent());
        type(delivery, R.id.txtAddress1, "200 Wacker Dr");
        type(delivery, R.id.txtCity, "Chicago");
        type(delivery, R.id.txtState, "IL");
        type(delivery, R.id.txtZipCode, zipCode);
        // Location position 1 is what the reopened screen must select again.
        PickupTimeTest.choose(delivery, R.id.cmbLocation, 1);
        click(delivery, R.id.btnSelect);
        return delivery;
    }

    @Test
    public void theAddressIsKeptAndTheMenuOpens() {
        address("60601");
        assertEquals(MenuCategoryListActivity.class.getName(), started().getComponent().getClassName());

        DeliveryActivity again = open(DeliveryActivity.class, new Intent());
        assertEquals("200 Wacker Dr", text(again, R.id.txtAddress1));
        assertEquals("60601", text(again, R.id.txtZipCode));
        assertEquals(1, ((Spinner) again.findViewById(R.id.cmbLocation)).getSelectedItemPosition());
    }

    @Test
    public void anAddressOutsideTheDeliveryAreaFails() {
        // Only the zip code differs from the accepted address, so the zip alone causes the
        // refusal.
        address("60699");
        assertToast(string(R.string.delivery_failed));
        assertNull(started());
        // A refused address is not stored, so a new screen opens with an empty first line.
        assertEquals("", text(open(DeliveryActivity.class, new Intent()), R.id.txtAddress1));
    }
}
