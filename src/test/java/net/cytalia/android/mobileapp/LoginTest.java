/*
 * Checks login: a screen that needs a user sends them to login first, empty or wrong logins are
 * refused, and logout clears the token.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void aUserMethodWithoutATokenOpensLoginAndTheTokenIsSentAfterIt() throws Exception {
        // Without a token, UsualListActivity starts LoginActivity, which follow opens.
        open(UsualListActivity.class, new Intent());
        Activity login = follow();
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.txtUserName, "pat@example.com");
        type(login, R.id.txtPassword, "secret1");
        click(login, R.id.btnLogin);
        // On success the login screen sets RESULT_OK and finishes, and the user name is stored.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertEquals("pat@example.com", prefs().getUserName());

        open(UsualListActivity.class, new Intent());
        // With the token stored, reopening the screen starts nothing.
        assertNull(started());
    }

    @Test
    public void aWrongPasswordIsClearedAndEmptyFieldsAreRefused() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.btnLogin);
        assertToast(string(R.string.register_fields_required));

        type(login, R.id.txtUserName, "pat@example.com");
        type(login, R.id.txtPassword, "wrong1");
        click(login, R.id.btnLogin);
        assertToast(string(R.string.login_failed));
        // A failed login clears the password field and stores no token.
        assertEquals("", text(login, R.id.txtPassword));
        assertEquals("", prefs().getUserToken());
    }

    @Test
    public void logoutClearsTheTokenAndKeepsTheUserName() {
        login();
        assertTrue(prefs().getUserToken().length() > 0);

        // Opening login with ACTION_LOGOUT clears the token at once but keeps the user name filled
        // in.
        LoginActivity logout = open(LoginActivity.class, new Intent(LoginActivity.ACTION_LOGOUT));
        assertEquals("", prefs().getUserToken());
        assertEquals("pat@example.com", text(logout, R.id.txtUserName));
    }
}
