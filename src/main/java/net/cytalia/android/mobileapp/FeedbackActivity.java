/*
 * Sends a free-text comment about one restaurant with SubmitFeedback and closes itself when the
 * server answers true.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;

public class FeedbackActivity extends Activity {
	
	EditText txtComment;
	int mRestaurantID;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The custom title feature has to be requested before setContentView, and the header
    	// layout is set after it.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		((TextView)findViewById(R.id.lblTitle)).setText(R.string.feedback_title);
		
		// The launching intent must carry extras; getInt gives 0 when restaurantId is absent.
		mRestaurantID = getIntent().getExtras().getInt("restaurantId");
		
		txtComment = (EditText)findViewById(R.id.editText); 
    }
    
    public void sendPressed(View sender) {
    	// Only a completely empty comment is rejected; whitespace alone is sent.
    	if(!txtComment.getText().toString().equals("")) {
    		JSONRequest jsonRequest = new JSONRequest(this, "SubmitFeedback");
	    	jsonRequest.addParameter("RestaurantID", mRestaurantID);
	    	jsonRequest.addParameter("Comment", txtComment.getText().toString());
	    	jsonRequest.addParameter("Source", "Android");
	    	
	    	new JSONAsyncTask(this, R.string.send_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					// A true first element means success and closes the screen; otherwise the text
					// stays so the user can resend.
					if (request.getResponse().optBoolean(0) == true) {
						Toast.makeText(FeedbackActivity.this, "Your comments have been sent!", Toast.LENGTH_LONG).show();
						finish();
					} else
						Toast.makeText(FeedbackActivity.this, "Error sending comment, try again later", Toast.LENGTH_LONG).show();
				} }).execute();
    	} else {
    		Toast.makeText(this, "Please enter a comment", Toast.LENGTH_LONG).show();
    		txtComment.requestFocus();
    	}
    }
}
