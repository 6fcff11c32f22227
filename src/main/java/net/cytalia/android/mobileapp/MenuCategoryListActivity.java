/*
 * Lists the current restaurant's menu categories and opens the item list for the category the user
 * taps. downloadMenu sends a "GetMenu" request for the stored restaurant ID, unless a request was
 * retained across a configuration change. It then binds the "MenuCategories" array of the first
 * response object to CategoryAdapter. A tap passes the whole response as a string, plus the tapped
 * category's CategoryID, to MenuItemListActivity. onStart refreshes the order link total each time
 * the screen becomes visible, and the options menu opens the pickup time, order or usual list
 * screens.
 */
package net.cytalia.android.mobileapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;
import net.cytalia.android.mobileapp.views.OrderLink;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuCategoryListActivity extends ListActivity {
	protected JSONRequest jsonRequest; 
	protected PreferenceHelper mPrefs;
    protected OrderLink mOrderLink;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // only fill it in after the content view is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.menucategory_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.category_title);
        mOrderLink = new OrderLink(this);
        mPrefs = new PreferenceHelper(this);
        // Must run after mPrefs is assigned, because downloadMenu reads the current restaurant
        // from it.
        downloadMenu();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		mOrderLink.updateTotal();
	}
	
    /**
     * Returns the retained data from the JSONRequest that downloaded the menu, that was created in onCreate()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// The object returned here comes back through getLastNonConfigurationInstance in
    	// downloadMenu, so a recreated activity reuses the response instead of downloading it
    	// again.
    	return jsonRequest;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main, menu);
    	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	Intent i = null;
		if (item.getItemId()==R.id.menu_pickup)
			i = new Intent(this, PickupTimeActivity.class);
		else if (item.getItemId()==R.id.menu_order)
			i = new Intent(this, OrderActivity.class);
		else if (item.getItemId()==R.id.menu_usual)
			i = new Intent(this, UsualListActivity.class);
		if (i != null)
			startActivity(i);
		// The chosen screen is started first; the base class result is still returned for every
		// item.
		return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, MenuItemListActivity.class);
        // MenuItemListActivity parses this string itself and reads the "MenuItems" array of its
        // first object.
        i.putExtra("menu", jsonRequest.getResponse().toString());
        // Row positions follow the same "MenuCategories" array the adapter shows, so position 2
        // maps to the third category's CategoryID.
        i.putExtra("category", jsonRequest.getResponse().optJSONObject(0).optJSONArray("MenuCategories").optJSONObject(position).optInt("CategoryID"));
        startActivity(i);
    }

    protected void downloadMenu() {
        // This is non-null only when a previous instance returned its request from
        // onRetainNonConfigurationInstance.
        jsonRequest = (JSONRequest)getLastNonConfigurationInstance();
        if (jsonRequest==null) {
	        jsonRequest = new JSONRequest(this, "GetMenu");
	        jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());

	        // The adapter is built only in the completion callback, so the list stays empty until
	        // the request has run.
	        new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
			        // parse the menu and present to the user
			        CategoryAdapter taskAdapter = new CategoryAdapter(MenuCategoryListActivity.this, R.layout.menucategory_item, jsonRequest.getResponse().optJSONObject(0).optJSONArray("MenuCategories"));
			        MenuCategoryListActivity.this.setListAdapter(taskAdapter);
				}
	        }).execute();
        }
        else {
	        CategoryAdapter taskAdapter = new CategoryAdapter(this, R.layout.menucategory_item, jsonRequest.getResponse().optJSONObject(0).optJSONArray("MenuCategories"));
	        setListAdapter(taskAdapter);
        }
    }
    
	/** The adapter that fills the menu category list */
	protected class CategoryAdapter extends JSONArrayAdapter {		
		/**
		 * Computed once from the whole array, so every row hides or shows image frames by the same
		 * rule.
		 */
		private final boolean mNoPhotos;
		
		/** Constructor */
		public CategoryAdapter(Context context, int resourceId, JSONArray data) {
			super(context, resourceId, data);
			mNoPhotos = isNoPhotos(data);
		}
		
		private boolean isNoPhotos(JSONArray data) {
			// An empty array falls through to true. Any category whose Photo value is not the
			// string "null" makes it false.
			for (int i = 0; i < data.length(); i++) {
				if (!data.optJSONObject(i).optString("Photo").equals("null"))
					return false;
			}
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, parent, false);
				holder = new ViewHolder();
				holder.lblCategoryName = (TextView) convertView.findViewById(R.id.lblCategoryName);
				holder.lblDescription = (TextView) convertView.findViewById(R.id.lblDescription);
				holder.imgMenuItem = (ImageView) convertView.findViewById(R.id.imgMenuItem);
				holder.flImage = (FrameLayout) convertView.findViewById(R.id.flImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject menuCategory = getItem(position);
			// Example: if no category has a photo, every frame is hidden. If one does, only the
			// rows without a photo hide their frame.
			if (mNoPhotos)
				holder.flImage.setVisibility(View.GONE);
			else if (!menuCategory.optString("Photo").equals("null")) {
				// Set back to VISIBLE because a recycled row may have been hidden for an earlier
				// category.
				holder.flImage.setVisibility(View.VISIBLE);
				// The thumbnail is center-cropped to 50 by 50, and the noimage drawable is shown
				// if loading fails.
				Picasso.with(getContext()).load(menuCategory.optString("ThumbnailUrl")).resize(50, 50).centerCrop().error(R.drawable.noimage).into(holder.imgMenuItem);
			}
			else
				holder.flImage.setVisibility(View.GONE);
			holder.lblCategoryName.setText(menuCategory.optString("CategoryName"));
			holder.lblDescription.setText(menuCategory.optString("Description"));
			return convertView;
		}

		/** The holder for the list item row view */
		protected class ViewHolder {
			TextView 	lblCategoryName;
			TextView 	lblDescription;
			ImageView 	imgMenuItem;
			FrameLayout flImage;
		}		
	}
}
