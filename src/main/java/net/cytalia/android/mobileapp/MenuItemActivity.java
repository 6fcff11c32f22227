/*
 * Shows one menu item and sends it to the order with the quantity, name, note and options the user
 * picked. populateItem fetches "GetMenuItemForRestaurant" for the stored restaurant and the
 * "menuItemId" extra, unless getLastNonConfigurationInstance supplies a request. update then
 * builds one OptionGroupView per option group and fills in the item's details. If the item carries
 * an age-restricted terms URL, a dialog that cannot be cancelled shows it; declining closes the
 * screen, and accepting sends "AcceptTOS". btnFinish_onClick checks every option group, then sends
 * "AddOrderItem" and closes the screen once that task has run.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.order.OrderItemOption;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;
import net.cytalia.android.mobileapp.views.OptionGroupView;
import net.cytalia.android.mobileapp.views.OrderLink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemActivity extends Activity {
    /**
     * Formats prices in the device's default locale currency.
     */
    static final java.text.NumberFormat currencyFormatter = java.text.NumberFormat.getCurrencyInstance();
	protected JSONRequest jsonRequest;
    protected OrderLink mOrderLink;
    /**
     * Assigned in update(); btnFinish_onClick walks its children as OptionGroupView instances.
     */
    protected LinearLayout mOptionGroups;
    protected Spinner cmbQty;
    protected ViewGroup phNameField;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.menuitem_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.item_title);
        mOrderLink = new OrderLink(this);

        cmbQty = (Spinner)findViewById(R.id.cmbQty);
        
        phNameField = (ViewGroup)findViewById(R.id.phNameField);
        
        populateItem();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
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
		if (i != null)
			startActivity(i);
		return super.onMenuItemSelected(featureId, item);
    }

    private void populateItem() {
        jsonRequest = (JSONRequest)getLastNonConfigurationInstance();
        if (jsonRequest==null) {
            jsonRequest = new JSONRequest(MenuItemActivity.this, "GetMenuItemForRestaurant");
            jsonRequest.addParameter("RestaurantID", new PreferenceHelper(this).getCurrentRestaurant());
            // Expects the "menuItemId" extra that MenuItemListActivity puts on the intent.
            jsonRequest.addParameter("MenuItemID", getIntent().getExtras().getInt("menuItemId"));

	        new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					update();
				}
	        }).execute();
        }
        else
        	update();
    }
    
    private void update() {
        // parse the menu and present to the user
		JSONArray mItems = jsonRequest.getResponse().optJSONObject(0).optJSONArray("OptionGroups");
        mOptionGroups = (LinearLayout)findViewById(R.id.llOptionGroups);
		// Walking backwards and inserting each group at index 0 keeps the response order ahead of
		// any views already in the layout. For groups A, B, C, inserting C, then B, then A gives
		// A, B, C.
		for (int i = mItems.length() - 1; i >= 0; i--) {
			mOptionGroups.addView(new OptionGroupView(this, mItems.optJSONObject(i)), 0);
		}
		
		// set name, price and description
		JSONObject menuItem = jsonRequest.getResponse().optJSONObject(0);
		((TextView)findViewById(R.id.lblItemName)).setText(menuItem.optString("ItemName"));
		// A price of exactly 0 leaves lblPrice with whatever text the layout gives it.
		if (menuItem.optDouble("Price")!=0)
			((TextView)findViewById(R.id.lblPrice)).setText(currencyFormatter.format(menuItem.optDouble("Price")));
		((TextView)findViewById(R.id.lblDescription)).setText(menuItem.optString("Description"));			

		// set image
		if (menuItem.optString("Photo").equals("null"))
			findViewById(R.id.flImage).setVisibility(View.GONE);
		else
			Picasso.with(this).load(menuItem.optString("ImageUrl")).error(R.drawable.noimage).into((ImageView)findViewById(R.id.imgMenuItem));

		// hide name field
		phNameField.setVisibility(menuItem.optBoolean("HideNameField", false) ? View.GONE : View.VISIBLE);
		
		// optString gives an empty string for a missing key, so the terms dialog appears only when
		// a URL is present.
		if (!TextUtils.isEmpty(menuItem.optString("AgeRestrictedTOSUrl")))
			promptTOS(menuItem.optString("AgeRestrictedTOSUrl"));
    }
    
    /**
     * The dialog's content is a WebView that loads the terms page from the given URL.
     */
    private void promptTOS(final String url) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("");
    	WebView wv = new WebView(this);
    	wv.loadUrl(url);
    	alert.setView(wv);
    	alert.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Declining closes the whole screen, so the item cannot be added without
    			// accepting.
    			MenuItemActivity.this.finish();
    		}
    	});
    	alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
    		public void onClick(final DialogInterface dialog, int whichButton) {
    			// This local request shadows the field, so the loaded menu item response is left
    			// untouched.
    			JSONRequest jsonRequest = new JSONRequest(MenuItemActivity.this, "AcceptTOS");
    			jsonRequest.addParameter("RestaurantID", new PreferenceHelper(MenuItemActivity.this).getCurrentRestaurant());

    			new JSONAsyncTask(MenuItemActivity.this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
    				@Override
    				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
    					// The dialog stays open until the AcceptTOS task has run.
    					dialog.dismiss();
    				}
    			}).execute();
    		}
    	});
    	// Not cancellable, so the back key cannot dismiss it; the user must accept or decline.
    	alert.setCancelable(false);
    	alert.show();
    }
    
    public void btnFinish_onClick(View sender) {
		// validate order before we continue
		for (int i = 0; i < mOptionGroups.getChildCount(); i++) {
			// Stops at the first group that fails validation and scrolls to that group's top edge,
			// so nothing is sent.
			if (!((OptionGroupView)mOptionGroups.getChildAt(i)).validate()) {
				((ScrollView)findViewById(R.id.svOptionGroups)).scrollTo(0, (int)mOptionGroups.getChildAt(i).getY());
				return;
			}
		}

		// get preferences
		PreferenceHelper prefs = new PreferenceHelper(MenuItemActivity.this);

		// build the call
		JSONRequest orderRequest = new JSONRequest(MenuItemActivity.this, "AddOrderItem");
        orderRequest.addParameter("RestaurantID", prefs.getCurrentRestaurant());

        // add the item
        JSONObject item = new JSONObject();
        try {
        	// Uses the MenuItemID of the fetched item, which may differ from the parent the user
        	// tapped if a sub-item was chosen.
        	item.put("ItemID", jsonRequest.getResponse().optJSONObject(0).optLong("MenuItemID"));
        	item.put("Name", ((TextView)findViewById(R.id.txtName)).getText());
        	item.put("Note", ((TextView)findViewById(R.id.txtInstructions)).getText());
        	// Stores the spinner's selected item object as the quantity.
        	item.put("Quantity", cmbQty.getSelectedItem());
        } catch (JSONException e1) {
			// A failed put is only logged; the request is still sent with whatever fields were
			// added.
			e1.printStackTrace();
		}

        // add the options
        JSONArray itemOptions = new JSONArray();
		// Options from all groups are flattened into one array, in group order.
		for (int i = 0; i < mOptionGroups.getChildCount(); i++) {
			ArrayList<OrderItemOption> orderItemOptions = ((OptionGroupView)mOptionGroups.getChildAt(i)).getSelectedOptions();
			for (int n = 0; n < orderItemOptions.size(); n++) {
				JSONObject itemOption = new JSONObject();
				try {
					itemOption.put("ItemOption", orderItemOptions.get(n).getItemOption());
					itemOption.put("PizzaStatus", orderItemOptions.get(n).getPizzaStatus());
					itemOption.put("Quantity", orderItemOptions.get(n).getQuantity());
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        itemOptions.put(itemOption);			
			}
		}
		
        // send the call to the server
		try {
			item.put("Options", itemOptions);
			// The item goes into the request's send object under "Item", next to the RestaurantID
			// parameter.
			orderRequest.getJSONSendObject().put("Item", item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        new JSONAsyncTask(MenuItemActivity.this, R.string.send_progress, orderRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
			@Override
			public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
				// The toast and finish happen in the completion callback, once the AddOrderItem
				// task has run.
				Toast.makeText(MenuItemActivity.this, R.string.item_added, Toast.LENGTH_SHORT).show();
				MenuItemActivity.this.finish();
			}
		}).execute();
    }
}
