/*
 * Lists the menu items of one category and opens a chosen item's detail screen. populateMenu
 * parses the "menu" extra sent by the category screen and takes the first object's "MenuItems"
 * array. It reuses the array retained across a configuration change when there is one, and
 * finishes the activity if neither source gives an array. ItemAdapter's filterObject returns null
 * for items whose CategoryID differs from the "category" extra, and getView draws name,
 * description, price, thumbnail and a pepper strip sized by pungency. Tapping an item with
 * sub-items opens a chooser whose entries getSubItemList builds and getSelectedSubItemId maps back
 * to item IDs; other items open MenuItemActivity directly.
 */
package net.cytalia.android.mobileapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.ArrayList;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.views.OrderLink;
import net.cytalia.android.mobileapp.views.RepeatingXImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemListActivity extends ListActivity {
    static final int DIALOG_CHOOSEITEM_ID = 0;
    static JSONArray sMenu;
    static final java.text.NumberFormat currencyFormatter = java.text.NumberFormat.getCurrencyInstance();
    /**
     * Holds the items of every category; this array is retained across configuration changes and
     * given to the adapter.
     */
    protected JSONArray mMenu;
	protected OrderLink mOrderLink = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the custom title, layout and mOrderLink before populateMenu builds the list.
        onCreateInitalize(savedInstanceState);
        populateMenu();
    }
    
    protected void onCreateInitalize(Bundle savedInstanceState) {
        // The custom title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.menuitemlist_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.menu_title);
        mOrderLink = new OrderLink(this);
    }
    
    /**
     * Returns the retained menu items, so they survive the activity being recreated
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return mMenu;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// mOrderLink is assigned only in onCreateInitalize, so it is checked for null here.
		if (mOrderLink != null)
			mOrderLink.updateTotal();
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
		return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// This is the adapter's JSON object for the tapped row.
    	final JSONObject mItem = (JSONObject)getListView().getItemAtPosition(position);
    	final Intent intent = new Intent(this, MenuItemActivity.class);
    	// An item with a non-empty SubItems array gets a chooser dialog instead of opening
    	// directly.
    	if (mItem.optJSONArray("SubItems").length() > 0) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.choose_item);
	        builder.setItems(getSubItemList(mItem), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// The dialog index is translated through getSelectedSubItemId, which must
			    	// follow the same ordering as getSubItemList.
			    	intent.putExtra("menuItemId", getSelectedSubItemId(mItem, item));
		            startActivity(intent);
			    }
	        });
	        AlertDialog alert = builder.create();
	        // Ties the dialog to this activity.
	        alert.setOwnerActivity(this);
	        alert.show();
    	}
    	else {
    		intent.putExtra("menuItemId", mItem.optInt("MenuItemID"));
            startActivity(intent);
    	}
    }
    
    public static void setMenu(JSONArray menu) {
    	sMenu = menu;
    }

    /**
     * The parent item comes first unless HidePrice is set. For example, parent P with sub-items S1
     * and S2 gives [P, S1, S2], and with HidePrice it gives [S1, S2].
     */
    protected CharSequence[] getSubItemList(JSONObject mItem) {
    	final JSONArray mItems = mItem.optJSONArray("SubItems");
    	ArrayList<CharSequence> subItems = new ArrayList<CharSequence>();

    	// add parent item price
    	if (!mItem.optBoolean("HidePrice"))
	    	subItems.add(getSubitemName(mItem));
    	
    	for (int i = 0; i < mItems.length(); i++) {
    		subItems.add(getSubitemName(mItems.optJSONObject(i)));
    	}
    	return subItems.toArray(new CharSequence[subItems.size()]);
    }
    
    
    protected static CharSequence getSubitemName(JSONObject subItem) {
    	// Joins the name and the formatted price with a space; "Large" at 12.5 in a US locale
    	// gives "Large $12.50".
    	return subItem.optString("ItemName") + " " + currencyFormatter.format(subItem.optDouble("Price"));
    }
    
    /**
     * Mirrors getSubItemList. Without HidePrice, index 0 is the parent and index 2 is SubItems[1];
     * with HidePrice, index 2 is SubItems[2].
     */
    protected static int getSelectedSubItemId(JSONObject mItem, int selectedIndex) {
    	if (mItem.optBoolean("HidePrice"))
    		return mItem.optJSONArray("SubItems").optJSONObject(selectedIndex).optInt("MenuItemID");
    	else
    		// if selectedIndex is 0, we actually want the parent menu item
    		return (selectedIndex == 0) ? mItem.optInt("MenuItemID") : mItem.optJSONArray("SubItems").optJSONObject(selectedIndex - 1).optInt("MenuItemID");
    }
    
    protected void populateMenu() {
        // keep the menu if this activity is torn down and recreated
        // this happens when changing orientation back and forth
        mMenu = (JSONArray)getLastNonConfigurationInstance();
        if (mMenu==null) {
            // get the json from the intent and create the item adapter
            try {
				// After a parse failure mMenu stays null, so the check below returns before any
				// adapter is built.
				mMenu = new JSONArray(getIntent().getExtras().getString("menu")).optJSONObject(0).optJSONArray("MenuItems");
			} catch (JSONException e) {	
				finish();
			}
        }
		// Also covers a response whose first object has no "MenuItems" array.
		if (mMenu==null) {
			finish();
			return;
		}
        ItemAdapter itemAdapter = new ItemAdapter(this, R.layout.menuitemlist_item, mMenu);
        setListAdapter(itemAdapter);
    }
    
    /** The adapter that fills the menu item list */
    protected class ItemAdapter extends JSONArrayAdapter {		
		private final boolean mNoPhotos;
		
		/** Constructor */
		public ItemAdapter(Context context, int resourceId, JSONArray data) {
			super(context, resourceId, data);
			// Only items that pass filterObject count, so photos in other categories do not keep
			// the frames visible.
			mNoPhotos = isNoPhotos(data);
		}
		
		private boolean isNoPhotos(JSONArray data) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = filterObject(data.optJSONObject(i));
				if (item!=null && !item.optString("Photo").equals("null"))
					return false;
			}
			return true;
		}
		
		@Override
		public JSONObject filterObject(JSONObject menuItem) {
			// Example: with a "category" extra of 7, only items whose CategoryID is 7 reach the
			// base filter, and all others return null. A missing extra reads as 0.
			return (menuItem.optInt("CategoryID")==MenuItemListActivity.this.getIntent().getExtras().getInt("category")) ? super.filterObject(menuItem) : null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, parent, false);
				holder = new ViewHolder();
				holder.lblItemName = (TextView) convertView.findViewById(R.id.lblItemName);
				holder.lblDescription = (TextView) convertView.findViewById(R.id.lblDescription);
				holder.lblPrice = (TextView) convertView.findViewById(R.id.lblPrice);
				holder.imgMenuItem = (ImageView) convertView.findViewById(R.id.imgMenuItem);
				holder.flImage = (FrameLayout) convertView.findViewById(R.id.flImage);
				holder.imgPepper = (RepeatingXImageView) convertView.findViewById(R.id.imgPepper);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject menuItem = getItem(position);
			// mNoPhotos is fixed for the adapter's lifetime, so nothing sets the frame visible
			// again.
			if (mNoPhotos)
				holder.flImage.setVisibility(View.GONE);
			else if (!menuItem.optString("Photo").equals("null"))
				Picasso.with(getContext()).load(menuItem.optString("ThumbnailUrl")).resize(50, 50).centerCrop().error(R.drawable.noimage).into(holder.imgMenuItem);
			else {
				// A recycled row may still be loading the photo of the item it showed before
				Picasso.with(getContext()).cancelRequest(holder.imgMenuItem);
				// Shows the placeholder so the row does not keep the previous item's picture.
				holder.imgMenuItem.setImageResource(R.drawable.noimage);
			}
			holder.lblItemName.setText(menuItem.optString("ItemName"));
			holder.lblDescription.setText(menuItem.optString("Description"));
			// The price is hidden when HidePrice is set or the price is 0. VISIBLE is restored
			// otherwise, because a recycled row may have hidden it.
			if (menuItem.optBoolean("HidePrice") || menuItem.optDouble("Price")==0)
				holder.lblPrice.setVisibility(View.GONE);
			else {
				holder.lblPrice.setVisibility(View.VISIBLE);
				holder.lblPrice.setText(currencyFormatter.format(menuItem.optDouble("Price")));
			}
			// set pungency
			holder.imgPepper.getLayoutParams().width = holder.imgPepper.getLayoutParams().height * menuItem.optInt("Pungency", 0);
			return convertView;
		}

		/** The holder for the list item row view */
		protected class ViewHolder {
			/**
			 * Caches the row's child views; it is stored as the row view's tag.
			 */
			TextView 	lblItemName;
			TextView 	lblDescription;
			TextView 	lblPrice;
			ImageView 	imgMenuItem;
			FrameLayout flImage;
			RepeatingXImageView imgPepper;
		}		
	}
}
