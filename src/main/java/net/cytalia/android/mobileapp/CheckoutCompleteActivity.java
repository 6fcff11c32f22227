/*
 * Shows the order confirmation from two JSON strings passed as extras by the checkout screen: the
 * restaurant's menu settings and the server's submit reply. Text comes from fixed keys in each,
 * and an optional link is added when the settings hold both its URL and its text.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutCompleteActivity extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_complete);
        
        JSONObject mMenuSettings;
        try {
        	// A malformed string falls back to an empty object, so every optString below yields an
        	// empty string instead of failing.
        	mMenuSettings = new JSONObject(getIntent().getExtras().getString("menuSettings"));
        } catch (JSONException e) {
			mMenuSettings = new JSONObject();
		}
        
        JSONObject mResponse;
        try {
        	mResponse = new JSONObject(getIntent().getExtras().getString("response"));
        } catch (JSONException e) {
			mResponse = new JSONObject();
		}

        String mPostSubmitMsg = mMenuSettings.optString("PostSubmitMsg");
        SpannableString mHyperLinkURL = new SpannableString(mMenuSettings.optString("HyperlinkText"));

        // The post-submit label keeps its layout text unless the settings give a non-empty
        // message.
        if(mPostSubmitMsg.length() != 0) ((TextView)findViewById(R.id.lblPostSubmitMsg)).setText(mPostSubmitMsg);
        ((TextView)findViewById(R.id.lblSuccess)).setText(mResponse.optString("SuccessMessage"));
        ((TextView)findViewById(R.id.lblSuccessInfo)).setText(mResponse.optString("SuccessInfo"));
        ((TextView)findViewById(R.id.lblSuccess2)).setText(mResponse.optString("SecondarySuccessMessage"));
        if(mMenuSettings.optString("HyperlinkURL").length() != 0 && mMenuSettings.optString("HyperlinkText").length() != 0) {
        	TextView lnkSuccess = ((TextView)findViewById(R.id.lnkSuccess));
        	// The URL span covers the whole link text, from 0 to its length, and
        	// LinkMovementMethod makes the span respond to taps.
        	mHyperLinkURL.setSpan(new URLSpan(mMenuSettings.optString("HyperlinkURL")), 0, mHyperLinkURL.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	lnkSuccess.setText(mHyperLinkURL);
        	lnkSuccess.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Opens the restaurant list as a new activity without clearing the ones below it.
     */
    public void btnReturn_OnClick(View sender) {
    	Intent i = new Intent(this, RestaurantListActivity.class);
		startActivity(i);
    }
}
