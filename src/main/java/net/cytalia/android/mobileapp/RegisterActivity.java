/*
 * Collects a new user's name, phone, email and password from a form, checks them locally, and
 * sends them as a JSON "Register" request. The click handler runs its checks in a fixed order,
 * shows the first failure as a toast and moves focus to the field involved. Only when every check
 * passes does it call registerUser. registerUser puts the fields under "NewUser" and runs the
 * request through JSONAsyncTask, whose callback turns the response code into a message; on code 0
 * it returns RESULT_OK and closes the activity.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    /**
     * These field references are assigned in onCreate and read later by the click handler and the
     * async callback.
     */
    EditText txtFName;
    EditText txtLName;
    EditText txtPhone;
    EditText txtEmail;
    EditText txtEmailRetype;
    EditText txtPassword;
    EditText txtPasswordRetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // The lookups must follow setContentView, because the views only exist after the layout is
        // inflated.
        txtFName = (EditText) findViewById(R.id.txtFName);
        txtLName = (EditText) findViewById(R.id.txtLName);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmailRetype = (EditText) findViewById(R.id.txtEmailRetype);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPasswordRetype = (EditText) findViewById(R.id.txtPasswordRetype);
    }

    public void btnRegister_onClick(View sender) {

        // messageId is left at 0 only when canRegister becomes true, so the toast never receives
        // 0.
        int messageId = 0;

        // Validate the form before sending the registration.
        boolean canRegister = false;

        // Empty fields are caught first, so a form with a blank name and a bad phone number
        // reports only the blank field.
        if (txtFName.getText().length() == 0 || txtLName.getText().length() == 0
            || txtPhone.getText().length() == 0 || txtEmail.getText().length() == 0
            || txtEmailRetype.getText().length() == 0 || txtPassword.getText().length() == 0
            || txtPasswordRetype.getText().length() == 0) {
            messageId = R.string.register_fields_required;
        }
        else if (!isValidPhone(txtPhone.getText().toString())) {
            messageId = R.string.register_invalid_phone;
            txtPhone.requestFocus(View.FOCUS_UP);
        }
        else if (!txtEmail.getText().toString().equals(txtEmailRetype.getText().toString())) {
            messageId = R.string.register_email_mismatch;
            txtEmail.requestFocus(View.FOCUS_UP);
        }
        else if (!isValidEmail(txtEmail.getText().toString())) {
            messageId = R.string.register_invalid_email;
            txtEmail.requestFocus(View.FOCUS_UP);
        }
        else if (!txtPassword.getText().toString().equals(txtPasswordRetype.getText().toString())) { 
            messageId = R.string.register_password_mismatch;
            txtPassword.requestFocus(View.FOCUS_UP);
        }
        else {
            canRegister = true;
        }

        if (!canRegister) {
            Toast.makeText(RegisterActivity.this, messageId, Toast.LENGTH_LONG).show(); 
        }
        else {
            registerUser();
        }
    }

    public void registerUser() {

        // Send registration request.
        JSONRequest request = new JSONRequest(this, "Register");
        JSONObject updateInfo = new JSONObject();
        try {
            updateInfo.put("FName", txtFName.getText().toString());
            updateInfo.put("LName", txtLName.getText().toString());
            updateInfo.put("Phone", txtPhone.getText().toString());
            updateInfo.put("EmailAddress", txtEmail.getText().toString());
            updateInfo.put("Password", txtPassword.getText().toString());

            // The body sent to the server is the request's send object, holding the fields under
            // the "NewUser" key.
            request.getJSONSendObject().put("NewUser", updateInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Handle registration response.
        new JSONAsyncTask(this, R.string.send_progress, request, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {

            @Override
            public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {

                int messageId = 0;
                // Codes 2, 5 and 7 get specific messages and move focus to the password or email
                // field. Any other nonzero code gets the generic failure message.
                switch (request.getResponse().optInt(0)) {
                    case 0: // Success
                        messageId = R.string.register_success;
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                    case 2: 
                        messageId = R.string.register_invalid_password;
                        txtPassword.requestFocus(View.FOCUS_UP);
                        break;
                    case 5:
                        messageId = R.string.register_invalid_email;
                        txtEmail.requestFocus(View.FOCUS_UP);
                        break;
                    case 7: 
                        messageId = R.string.register_duplicate_email;
                        txtEmail.requestFocus(View.FOCUS_UP);
                        break;
                    default:
                        messageId = R.string.register_failed;
                }
                // The toast is shown in every case, including success after finish() has been
                // called.
                Toast.makeText(RegisterActivity.this, messageId, Toast.LENGTH_LONG).show(); 
            }
        }).execute();
    }

    public boolean isValidEmail(String emailstring) {
        Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher emailMatcher = emailPattern.matcher(emailstring);
        return emailMatcher.matches();
    }

    public boolean isValidPhone(String phoneString) {
        // Only 10 to 13 digits are accepted, with no spaces, dashes or plus sign. "5551234567"
        // passes, but "+15551234567" fails.
        Pattern phonePattern = Pattern.compile("^[0-9]{10,13}$");
        Matcher phoneMatcher = phonePattern.matcher(phoneString);
        return phoneMatcher.matches();
    }
}
