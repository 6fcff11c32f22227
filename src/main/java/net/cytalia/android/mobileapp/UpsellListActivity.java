/*
 * Shows upsell items for the current restaurant as a dialog-styled list built on
 * MenuItemListActivity, fetched through the GetUpsell call. If the response is null or empty it
 * opens OrderActivity and closes itself. Its ItemAdapter passes every JSON item through unchanged.
 */
package net.cytalia.android.mobileapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpsellListActivity extends MenuItemListActivity {
	
	protected PreferenceHelper mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);					
	}	
		
	@Override
	protected void onCreateInitalize(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.menuitemlist_dialog);
		((TextView)findViewById(R.id.lblTitle)).setText("Would you like to try:");	
		
		mPrefs = new PreferenceHelper(this);
		// Passes true to setUpsellCompleted, the opposite of the false that RestaurantListActivity
		// sets.
		mPrefs.setUpsellCompleted(true);
	}
	
	@Override
	protected void populateMenu() {
		// A menu array retained across a configuration change is reused, and the request is sent
		// only when there is none.
		mMenu = (JSONArray) getLastNonConfigurationInstance();
				
		if (mMenu == null) {			
			JSONRequest jsonRequest = new JSONRequest(this, "GetUpsell");
			jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
			
			new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					mMenu = request.getResponse();
					
					// With no upsell items the user goes straight to the order screen.
					if (mMenu == null || mMenu.length() == 0) {
						startActivity(new Intent(UpsellListActivity.this, OrderActivity.class));
						finish();
					}
											
					ItemAdapter itemAdapter = new ItemAdapter(UpsellListActivity.this, R.layout.menuitemlist_item, mMenu);
					setListAdapter(itemAdapter);					
				}
			}).execute();			
		}	
	}	
	
	protected class ItemAdapter extends MenuItemListActivity.ItemAdapter {
	
		public ItemAdapter(Context context, int resourceId, JSONArray objects) {
			super(context, resourceId, objects);
		}

		@Override
		public JSONObject filterObject(JSONObject json) {
			return json;
		}
	}		
}
