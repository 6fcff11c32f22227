/*
 * Loads the app's restaurants through the GetRestaurants service call and opens the chosen one in
 * RestaurantActivity. populateRestaurants either reuses an adapter retained across a configuration
 * change or runs a JSONAsyncTask. That task's callback builds RestaurantAdapter and branches on
 * the count: one restaurant opens at once, none shows a message and closes, and with several the
 * saved restaurant is moved to the top. Tapping a row sends the row's JSON text to
 * RestaurantActivity and stores its ID in PreferenceHelper, which setRecentlyUsedRestaurant reads
 * back on a later load.
 */
package net.cytalia.android.mobileapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantListActivity extends ListActivity {
	
	protected Pair<Double, Double> currentLocation = null;	
	protected RestaurantAdapter adapter;
	protected PreferenceHelper prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.restaurant_list);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);	
		((TextView)findViewById(R.id.lblTitle)).setText(R.string.restaurant_title);
		
		// The list's empty view starts invisible, so nothing stands in place of rows while the
		// request is in flight.
		findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
		
		prefs = new PreferenceHelper(this);	
		// Passes false to setUpsellCompleted each time this screen is created; UpsellListActivity
		// passes true.
		prefs.setUpsellCompleted(false);
		
		populateRestaurants();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the loaded adapter lets populateRestaurants pick it up after a rotation and
		// skip the network call.
		return adapter;
	}	
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		Intent in = new Intent(this, RestaurantActivity.class);		
		// The whole record travels as JSON text because the extra is a string; RestaurantActivity
		// parses it back.
		in.putExtra("restaurant", adapter.getItem(position).toString());		
		// The saved ID is what setRecentlyUsedRestaurant later matches to move this restaurant to
		// the top.
		prefs.setCurrentRestaurant(adapter.getItem(position).optInt("RestaurantID"));
		prefs.savePreferences();
		
		startActivity(in);
	}
	
	private void populateRestaurants() {
		// Reuse the adapter retained across a configuration change
		adapter = (RestaurantAdapter) getLastNonConfigurationInstance();			
		
		if (adapter == null) {
			JSONRequest jsonRequest = new JSONRequest(this, "GetRestaurants");
			jsonRequest.addParameter("AppID", getResources().getInteger(R.integer.appId));
			
			new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					adapter = new RestaurantAdapter(RestaurantListActivity.this, R.layout.restaurant_item, request.getResponse());
					
			    	setListAdapter(adapter);
			    	
			    	// With exactly one restaurant the list is skipped by running the click handler
			    	// for position 0; the null view is fine because onListItemClick never reads
			    	// it.
			    	if (adapter.getCount() == 1) {
			    		onListItemClick(getListView(), null, 0, 0);
			    	} else if (adapter.getCount() == 0) {
			    		// An empty result shows the app_deactivated message and closes this
			    		// screen.
			    		Toast.makeText(RestaurantListActivity.this, R.string.app_deactivated, Toast.LENGTH_LONG).show();
			    		finish();
			    	} else {		    		
			    		setRecentlyUsedRestaurant(adapter);
			    	}
				}
			}).execute();
		} else {
			setListAdapter(adapter);
		}
	}	
		
	protected class RestaurantAdapter extends JSONArrayAdapter {

		public RestaurantAdapter(Context context, int resourceId, JSONArray objects) {
			super(context, resourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {								
			ViewHolder holder;			
			
			// Child views are looked up once per inflated row and cached in its tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {				
				convertView = inflater.inflate(resourceId, parent, false);	

				holder = new ViewHolder();

				holder.lblAddress = (TextView) convertView.findViewById(R.id.lblAddress);
				holder.lblLocationName = (TextView) convertView.findViewById(R.id.lblLocationName);
				holder.lblDescription = (TextView) convertView.findViewById(R.id.lblDescription);
				holder.lblDistance = (TextView) convertView.findViewById(R.id.lblDistance);
				holder.imgStar = (ImageView) convertView.findViewById(R.id.imgStar);				
	            
	            convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject item = getItem(position);
									
			holder.lblAddress.setText(String.format("%s", item.optString("Address")));
			holder.lblLocationName.setText(item.optString("LocationName"));
			
			// Rows without a LocationName show the text "Location" instead.
			if (holder.lblLocationName.getText().length() == 0) {
				holder.lblLocationName.setText("Location");
			}
			
			// Each branch sets visibility explicitly because a recycled row keeps the previous
			// row's state. The distance gets one decimal, so 2.36 shows as "2.4 mi".
			if (item.has("Distance")) {			
				holder.lblDistance.setText(String.format("%.1f mi", item.optDouble("Distance")));
				holder.lblDistance.setVisibility(View.VISIBLE);
			} else {
				holder.lblDistance.setVisibility(View.GONE);
			}			
			
			// Only setRecentlyUsedRestaurant adds RecentlyUsed; such a row shows "Recently Used"
			// and a star instead of its description.
			if (item.has("RecentlyUsed")) {
				holder.lblDescription.setText("Recently Used");	
				holder.imgStar.setVisibility(View.VISIBLE);
			} else {
				holder.lblDescription.setText(item.optString("LocationDescription", null));	
				holder.imgStar.setVisibility(View.GONE);
			}			
			
			return convertView;
		}

		protected class ViewHolder {
			TextView lblAddress;		
			TextView lblLocationName;
			TextView lblDescription;
			TextView lblDistance;
			ImageView imgStar;			
		}	 
	}
	
	protected void setRecentlyUsedRestaurant(RestaurantAdapter adapter) {
		JSONObject restaurant = null;		
		int selectedRestaurant = prefs.getCurrentRestaurant();				
		
		// Scans every row, so if several share the saved ID the last match wins; with no match
		// nothing changes.
		for (int x = 0; x < adapter.getCount(); x++) {
			if (adapter.getItem(x).optInt("RestaurantID") == selectedRestaurant) {
				restaurant = adapter.getItem(x);
			}
		}
		
		if (restaurant != null) {			    		
    		// Removing and reinserting at index 0 moves the row to the top: IDs [3, 7, 9] with
    		// saved ID 7 become [7, 3, 9].
    		adapter.remove(restaurant);
    		adapter.insert(restaurant, 0);    	
    		try {
				restaurant.put("RecentlyUsed", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Redraws the list so the new order and the RecentlyUsed star appear.
    		adapter.notifyDataSetChanged();
		}
	}
}
