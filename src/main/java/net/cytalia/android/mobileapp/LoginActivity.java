/*
 * Signs a user in with AuthenticateUser and stores the returned token and user name in
 * PreferenceHelper. A caller can start it with ACTION_LOGOUT to clear the stored token, while the
 * remembered user name stays filled in. On success it returns RESULT_OK and finishes.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

public class LoginActivity extends Activity {
	
	public static final String ACTION_LOGOUT = "LoginActivity.ACTION_LOGOUT";
	
	protected EditText txtUserName, txtPassword;
	protected PreferenceHelper mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        txtUserName = (EditText)findViewById(R.id.txtUserName);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        
        mPrefs = new PreferenceHelper(this);
        // A remembered user name is filled in and focus moves to the password, so only the
        // password needs typing.
        if(!mPrefs.getUserName().equals("")) {
        	txtUserName.setText(mPrefs.getUserName());
        	txtPassword.requestFocus();
        }
        
        String iAction = getIntent().getAction(); 
        // Logout runs after the prefill above, so only the token is cleared and the name remains.
        if(iAction != null && iAction.equals(ACTION_LOGOUT)) {
			mPrefs.setUserToken("");
			mPrefs.savePreferences();
        }
    }
    
    public void btnLogin_onClick(View sender) { 
    	// Both fields must be non-empty; they are not trimmed, so a single space counts.
    	if(txtUserName.getText().length() != 0 && txtPassword.getText().length() != 0)
    		loginUser();
    	else
    		Toast.makeText(this, R.string.register_fields_required, Toast.LENGTH_LONG).show();
    }
    
    private void loginUser() {
    	JSONRequest request = new JSONRequest(this, "AuthenticateUser");
		request.addParameter("UserName", txtUserName.getText().toString());
		request.addParameter("Password", txtPassword.getText().toString());
		JSONAsyncTask task = new JSONAsyncTask(this, R.string.load_progress, request, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
			
			@Override
			public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
				// The reply's first element is the token. An empty string means the credentials
				// were refused, and the password field is then cleared for another try.
				String mToken = request.getResponse().optString(0);
				if(!"".equals(mToken)) {
					mPrefs.setUserName(txtUserName.getText().toString());
					mPrefs.setUserToken(mToken);
					mPrefs.savePreferences();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					txtPassword.setText("");
					Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		task.execute();
    }
    
    public void lblRegister_onClick(View sender) {
    	// Registration opens on top without finishing this screen.
    	Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
    }
}
