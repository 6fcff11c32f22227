/*
 * Shows one restaurant's detail screen from a JSON record passed as text in the "restaurant"
 * intent extra, and turns each dashboard button tap into an intent. onCreate parses the extra into
 * jsonData, sets the title and hides each button whose backing field is empty.
 * btnDashboard_onClick reads the same jsonData to build a browser, map, dialer or in-app intent.
 * It starts that intent only when some installed activity can handle it.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;

import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantActivity extends Activity {

	/**
	 * Parsed restaurant record, set once in onCreate and read by every branch of
	 * btnDashboard_onClick.
	 */
	protected JSONObject jsonData;
	protected PreferenceHelper mPrefs;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its header layout can only
		// be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.restaurant);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);			

		try {		
			// RestaurantListActivity puts the tapped row's JSON text in this extra.
			jsonData = new JSONObject(getIntent().getStringExtra("restaurant"));	
			((TextView)findViewById(R.id.lblTitle)).setText(jsonData.getString("RestaurantName"));
			
			// getString throws JSONException when a key is missing, so a record without
			// RestaurantName or LocationName jumps to the catch and skips every hiding check
			// below.
			if (!TextUtils.isEmpty(jsonData.getString("LocationName"))) {
				((Button)findViewById(R.id.btnLocation)).setText(jsonData.getString("LocationName"));									
			} else {
				findViewById(R.id.btnLocation).setVisibility(View.GONE);
			}
						
			// Catering stays visible if there is either a non-zero in-app catering menu ID or a
			// non-empty external catering URL; optInt gives 0 for a missing key.
			if (jsonData.optInt("CateringMenuRestaurantID") == 0 && jsonData.optString("CateringExternalMenuUrl", "").equals("")) { 
				findViewById(R.id.btnCatering).setVisibility(View.GONE);
			}
			
			// optString returns "" for a missing key, so an absent field and an empty field both
			// hide their button.
			if (TextUtils.isEmpty(jsonData.optString("Address"))) {
				findViewById(R.id.btnMap).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("Phone"))) {
				findViewById(R.id.btnCall).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("FacebookURL"))) {
				findViewById(R.id.btnFacebook).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("TwitterURL"))) {
				findViewById(R.id.btnTwitter).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("InstagramURL"))) {
				findViewById(R.id.btnInstagram).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("YouTubeURL"))) {
				findViewById(R.id.btnYoutube).setVisibility(View.GONE);
			}
			
			if (TextUtils.isEmpty(jsonData.optString("Website"))) {
				findViewById(R.id.btnWebsite).setVisibility(View.GONE);
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}		
	}

	public void btnDashboard_onClick(View view) {	
		Intent in = null;
		if (view == findViewById(R.id.btnOrder)) {		
			// A non-empty external menu URL takes priority over the in-app pickup-time flow.
			if (!jsonData.optString("ExternalMenuUrl", "").equals("")) {
				in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("ExternalMenuUrl")));						
			} else {
				in = new Intent(this, PickupTimeActivity.class);
				in.putExtra("restaurantId", jsonData.optInt("RestaurantID"));
			}
		} else if (view == findViewById(R.id.btnCatering)) {			
			if (!jsonData.optString("CateringExternalMenuUrl", "").equals("")) {
				in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("CateringExternalMenuUrl")));
			} else {
				in = new Intent(this, PickupTimeActivity.class);
				// Catering reuses the pickup-time screen but passes the catering menu's restaurant
				// ID instead of RestaurantID.
				in.putExtra("restaurantId", jsonData.optInt("CateringMenuRestaurantID"));	
			}
		} else if (view == findViewById(R.id.btnMap)) {
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH,
					"geo:%f,%f?q=%s %s&z=10",
					jsonData.optDouble("Latitude", 0),
					jsonData.optDouble("Longitude", 0),
					URLEncoder.encode(jsonData.optString("RestaurantName")),
					URLEncoder.encode(jsonData.optString("Address")))));
		} else if (view == findViewById(R.id.btnCall)) {
			in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jsonData.optString("Phone")));		
		} else if (view == findViewById(R.id.btnFeedback)) {
			in = new Intent(this, FeedbackActivity.class);			
			in.putExtra("restaurantId", jsonData.optInt("RestaurantID"));			
		} else if (view == findViewById(R.id.btnFacebook)) {			
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("FacebookURL")));
		} else if (view == findViewById(R.id.btnTwitter)) {			
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("TwitterURL")));			
		} else if (view == findViewById(R.id.btnInstagram)) {			
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("InstagramURL")));			
		} else if (view == findViewById(R.id.btnYoutube)) {			
			in = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonData.optString("YouTubeURL")));			
		} else if (view == findViewById(R.id.btnWebsite)) {			
			in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + jsonData.optString("Website")));			
		} else if (view == findViewById(R.id.btnUsuals)) {			
			in = new Intent(this, UsualListActivity.class);
		}
		
		// resolveActivity returns null when no installed app handles the intent, for example a
		// dialer on a device without one, and skipping startActivity then avoids
		// ActivityNotFoundException.
		if(in != null && in.resolveActivity(getPackageManager()) != null) {
		    startActivity(in);
		}		
	}	
}
