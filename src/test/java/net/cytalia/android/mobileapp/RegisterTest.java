/*
 * Fills the registration form and reads the toast each press gives: first for the checks the
 * screen makes, then for the codes the service returns, and finally for a new user who then logs
 * in. answer() opens a fresh screen per attempt and asserts that it stays open, so every message
 * it returns is a refusal. Messages are compared with the app's string resources, not literals.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

    private static void fill(RegisterActivity register, String phone, String email, String emailAgain, String password, String passwordAgain) {
        type(register, R.id.txtFName, "Sam");
        type(register, R.id.txtLName, "Diaz");
        type(register, R.id.txtPhone, phone);
        type(register, R.id.txtEmail, email);
        type(register, R.id.txtEmailRetype, emailAgain);
        type(register, R.id.txtPassword, password);
        type(register, R.id.txtPasswordRetype, passwordAgain);
    }

    /**
     * Opening a new screen for each attempt means nothing typed in a previous attempt remains.
     */
    private static String answer(String phone, String email, String emailAgain, String password, String passwordAgain) {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        fill(register, phone, email, emailAgain, password, passwordAgain);
        press(register, R.string.button_register);
        assertFalse(register.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each call fixes only the fault the previous message named and keeps the rest. A bad phone
     * with mismatched e-mails and passwords gives the phone message. A good phone gives the e-mail
     * mismatch. Then "sam@x", which has no dot, gives the format message before the password
     * mismatch. The order is therefore: required fields, phone, e-mail match, e-mail format,
     * password match.
     */
    @Test
    public void theChecksRunInTheirOrder() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        press(register, R.string.button_register);
        assertToast(string(R.string.register_fields_required));
        assertEquals(string(R.string.register_invalid_phone), answer("555-0100", "a@x.com", "b@x.com", "secret", "other"));
        assertEquals(string(R.string.register_email_mismatch), answer("3125550199", "a@x.com", "b@x.com", "secret", "other"));
        assertEquals(string(R.string.register_invalid_email), answer("3125550199", "sam@x", "sam@x", "secret", "other"));
        assertEquals(string(R.string.register_password_mismatch), answer("3125550199", "sam@x.com", "sam@x.com", "secret", "other"));
    }

    @Test
    public void theServiceAnswersEachCodeWithItsMessage() {
        assertEquals(string(R.string.register_invalid_password), answer("3125550199", "sam@x.com", "sam@x.com", "abc", "abc"));
        assertEquals(string(R.string.register_invalid_email), answer("3125550199", "s m@x.com", "s m@x.com", "secret", "secret"));
        assertEquals(string(R.string.register_duplicate_email), answer("3125550199", "pat@example.com", "pat@example.com", "secret", "secret"));
    }

    /**
     * A successful registration returns RESULT_OK and closes the screen. The same e-mail and
     * password then log in, which finishes the login screen.
     */
    @Test
    public void aNewUserIsRegisteredAndCanLogIn() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        fill(register, "3125550199", "sam@x.com", "sam@x.com", "secret", "secret");
        press(register, R.string.button_register);
        assertToast(string(R.string.register_success));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());

        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.txtUserName, "sam@x.com");
        type(login, R.id.txtPassword, "secret");
        click(login, R.id.btnLogin);
        assertTrue(login.isFinishing());
    }
}
