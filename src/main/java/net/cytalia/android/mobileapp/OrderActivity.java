/*
 * Shows the current restaurant order as a list of items, with footer rows for a coupon code, a tip
 * and the totals, loaded by a "GetOrder" request when the screen opens. Each action replaces the
 * shared jsonRequest field with a new request and runs it through JSONAsyncTask with this activity
 * as the callback: deleting an item after a confirm dialog, changing a quantity in a picker,
 * adding a coupon or setting a tip. onPostExecute then calls populateOrder, which rebuilds the
 * list and totals from that request's response. The context menu and checkout also read from that
 * same latest response, so every call is used as if it returns the refreshed order.
 */
package net.cytalia.android.mobileapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.dialog.ConfirmDialog;
import net.cytalia.android.mobileapp.dialog.QtyPickerDialog;
import net.cytalia.android.mobileapp.dialog.TipPickerDialog;
import net.cytalia.android.mobileapp.order.OrderItemOption;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ListActivity implements ConfirmDialog.OnConfirmListener, QtyPickerDialog.OnQuantityChangedListener, JSONAsyncTask.OnJSONAsyncTaskExecuted, TipPickerDialog.OnTipChangedListener {
	/**
	 * Builds one row per order item, with a nested row for each of its options, and marks coupon
	 * entries as disabled.
	 */
	protected class OrderAdapter extends JSONArrayAdapter {
		public OrderAdapter(Context context, int textViewResourceId, JSONArray array) {
			super(context, textViewResourceId, array);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// Only newly inflated rows look up their child views; recycled rows reuse the holder
			// kept in their tag.
			if (convertView == null) {
                convertView = inflater.inflate(resourceId, parent, false);

                holder = new ViewHolder();
                holder.lblItemName = (TextView)convertView.findViewById(R.id.lblItemName);
                holder.lblQty = (TextView)convertView.findViewById(R.id.lblQty);
    			holder.lblPrice = (TextView)convertView.findViewById(R.id.lblPrice);
    			holder.llSubItems = (LinearLayout)convertView.findViewById(R.id.llSubItems);
                
                convertView.setTag(holder);
            } else {
            	// view already defined, retrieve view holder
                holder = (ViewHolder)convertView.getTag();
            }
			
			JSONObject item = getItem(position);
			
			try {
    			holder.lblItemName.setText(item.getString("ItemName"));
    			holder.lblQty.setText(item.getString("Quantity"));
    			holder.lblPrice.setText(currencyFormatter.format(item.getDouble("UnitPrice")));

    			// Recycled rows still hold the previous item's option rows, so they are cleared
    			// before adding this item's options.
    			holder.llSubItems.removeAllViews();
				
    			// Each option's price is option quantity × item quantity × option unit price, e.g.
    			// option quantity 2, item quantity 3 and unit price 0.50 show 3.00.
    			for (int x=0; x<item.getJSONArray("Options").length(); x++) {
    				// Each option gets its own LinearLayout, and the sub-item layout is inflated
    				// into it.
    				ViewGroup mItem = new LinearLayout(getContext());
    				inflater.inflate(R.layout.order_subitem, mItem);
    				((TextView)mItem.findViewById(R.id.lblItemName)).setText(item.getJSONArray("Options").getJSONObject(x).getString("DisplayName"));
    				((TextView)mItem.findViewById(R.id.lblQty)).setText(item.getJSONArray("Options").getJSONObject(x).getString("Quantity"));
    				((TextView)mItem.findViewById(R.id.lblPrice)).setText(currencyFormatter.format(item.getJSONArray("Options").getJSONObject(x).getLong("Quantity") * item.getLong("Quantity") * item.getJSONArray("Options").getJSONObject(x).getDouble("UnitPrice")));
					holder.llSubItems.addView(mItem);
    			}
			} catch (JSONException e) {
				// A missing key stops filling the row at that point, and the row is still returned
				// with whatever was set before it.
				Log.e(getClass().getSimpleName(), "Error extracting information from JSONObject.", e);
			}
			
			return convertView;
		}
		
		protected class ViewHolder {
			TextView lblItemName;
			TextView lblQty;
			TextView lblPrice;
			LinearLayout llSubItems;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// A missing IsCoupon counts as false, so the row stays enabled.
			return !getItem(position).optBoolean("IsCoupon");
		}
	}
	
	/**
	 * Formats item prices and totals in the device's default currency.
	 */
	static final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
	/**
	 * Most recent request sent by this screen; its response feeds populateOrder, the context menu
	 * lookups and the checkout check.
	 */
	protected JSONRequest jsonRequest;
	protected PreferenceHelper mPrefs;
	protected View mTipFooter;
	protected QtyPickerDialog mQtyPickerDialog;
	protected TipPickerDialog mTipPickerDialog;
	/**
	 * Item whose quantity is being edited, handed to the quantity picker.
	 */
	protected OrderItemOption mUpdateItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.order_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.order_title);
        
        mPrefs = new PreferenceHelper(this);
        
		// Add Footer to ListView
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footers go below the items in the order coupon, tip, totals, and are added before any
        // adapter is set, which older ListView versions require.
        View mView = mInflater.inflate(R.layout.order_coupon, getListView(), false);
        getListView().addFooterView(mView);

        // Kept in a field so populateOrder can remove it when tips are not accepted.
        mTipFooter = mInflater.inflate(R.layout.order_tip, getListView(), false);
        getListView().addFooterView(mTipFooter);
        
        mView = mInflater.inflate(R.layout.order_footer, getListView(), false);
        getListView().addFooterView(mView);
        
        // Both dialogs are created once and reused; they report back through onQuantityChanged and
        // onTipChanged.
        mQtyPickerDialog = new QtyPickerDialog(this, this);
        mTipPickerDialog = new TipPickerDialog(this, this);
        
        jsonRequest = new JSONRequest(this, "GetOrder");
        jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
        
		new JSONAsyncTask(this, R.string.load_progress, jsonRequest, this).execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The footer rows below the items (coupon, tip, totals) have no item to act on
		if (((AdapterView.AdapterContextMenuInfo)menuInfo).position >= getListAdapter().getCount())
			return;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.orderitem_context, menu);
		
		menu.setHeaderTitle(R.string.order_contextmenu_title);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mItem = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		if (item.getItemId() == R.id.contextmenu_delete) {
			// The list position indexes the Items array directly, since all extra rows are footers
			// after the items. The OrderItemID comes back through onClick once the user confirms.
			new ConfirmDialog(this, jsonRequest.getResponse().optJSONObject(0).optJSONArray("Items").optJSONObject(mItem.position).optLong("OrderItemID"), R.string.dialog_confirm_delete, this);
			return true;
		} else if (item.getItemId() == R.id.contextmenu_updatequantity) {
			// Starts the picker from the item's current quantity; the third value is always 0
			// here.
			mUpdateItem = new OrderItemOption(jsonRequest.getResponse().optJSONObject(0).optJSONArray("Items").optJSONObject(mItem.position).optInt("OrderItemID"),
					jsonRequest.getResponse().optJSONObject(0).optJSONArray("Items").optJSONObject(mItem.position).optInt("Quantity"), 0);
			mQtyPickerDialog.show(mUpdateItem);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/* (non-Javadoc)
	 * @see net.cytalia.android.mobileapp.dialog.ConfirmDialog.OnConfirmListener#onClick(android.content.DialogInterface, int, long)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, long itemId) {
		// Runs after the delete is confirmed; itemId is the OrderItemID passed to ConfirmDialog.
		jsonRequest = new JSONRequest(this, "DeleteOrderItem");
        jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
        jsonRequest.addParameter("OrderItemID", itemId);
        
		new JSONAsyncTask(this, R.string.send_progress, jsonRequest, this).execute();
	}
	
	public void btnAddCoupon_onClick(View sender) {
		jsonRequest = new JSONRequest(this, "AddOrderCoupon");
		jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
		// The coupon text is sent exactly as typed, empty or not.
		jsonRequest.addParameter("CouponCode", ((TextView)findViewById(R.id.txtCoupon)).getText().toString());
		
		new JSONAsyncTask(this, R.string.send_progress, jsonRequest, this).execute();
	}

	public void btnAddTip_onClick(View sender) {
		mTipPickerDialog.show();
	}

	@Override
	public void onQuantityChanged(OrderItemOption itemOptions) {
		jsonRequest = new JSONRequest(this, "UpdateQuantity");
		jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());

		JSONObject mItem = new JSONObject();
		try {
			// The values are read back from the picker, not from the itemOptions argument, and are
			// sent as an UpdateItem object in the request body.
			mItem.put("OrderItemID", mQtyPickerDialog.getValues().getItemOption());
			mItem.put("Quantity", mQtyPickerDialog.getValues().getQuantity());
			
			jsonRequest.getJSONSendObject().put("UpdateItem", mItem);
		} catch (JSONException e) {
			// If building the body fails, the request is still sent.
			e.printStackTrace();
		}
		
		new JSONAsyncTask(this, R.string.send_progress, jsonRequest, this).execute();
	}

	@Override
	public void onTipChanged(double amount) {
		jsonRequest = new JSONRequest(this, "AddTip");
		jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
		jsonRequest.addParameter("TipAmount", amount);

		new JSONAsyncTask(this, R.string.send_progress, jsonRequest, this).execute();
	}

	@Override
	public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
		// Only the coupon and tip calls show a message; every finished call, including the first
		// GetOrder, then redraws the order.
		if (request.getMethodName() == "AddOrderCoupon") {
			Toast.makeText(this, jsonRequest.getResponse().optJSONObject(0).optString("CouponResultText"), Toast.LENGTH_LONG).show();
		} else if (request.getMethodName() == "AddTip") {
			Toast.makeText(this, "Tip Set!", Toast.LENGTH_LONG).show();
		}
		
		populateOrder();
	}

	public void btnCheckout_onClick(View sender) {
		// Checkout goes ahead only when the latest response has IsValid; otherwise its
		// ValidationError is shown, or "Minimum not met" if none is given.
		if (jsonRequest.getResponse().optJSONObject(0).optBoolean("IsValid")) {
			Intent intent = new Intent(this,  CheckoutActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(this, jsonRequest.getResponse().optJSONObject(0).optString("ValidationError", "Minimum not met"), Toast.LENGTH_LONG).show();
		}
	}
	
	protected void populateOrder() {
		// The tip footer is removed when the menu settings don't accept tips, and nothing adds it
		// back on later refreshes.
		if (!jsonRequest.getResponse().optJSONObject(0).optJSONObject("MenuSettings").optBoolean("AcceptTip", false))
			getListView().removeFooterView(mTipFooter);
		
		// A new adapter is built from the Items array on every refresh.
		OrderAdapter mAdapter = new OrderAdapter(this, R.layout.order_item, jsonRequest.getResponse().optJSONObject(0).optJSONArray("Items"));
		setListAdapter(mAdapter);
		
		// The total is the sum of the four parts, e.g. 20.00 + 3.00 + 1.65 + 4.00 shows 28.65.
		double mSubtotal = jsonRequest.getResponse().optJSONObject(0).optDouble("SubTotal"),
				mDelivery = jsonRequest.getResponse().optJSONObject(0).optDouble("DeliveryCharge"),
				mTax = jsonRequest.getResponse().optJSONObject(0).optDouble("Tax"),
				mTip = jsonRequest.getResponse().optJSONObject(0).optDouble("Tip");
		
		((TextView)findViewById(R.id.lblSubtotal)).setText(currencyFormatter.format(mSubtotal));
		((TextView)findViewById(R.id.lblDelivery)).setText(currencyFormatter.format(mDelivery));
		((TextView)findViewById(R.id.lblTax)).setText(currencyFormatter.format(mTax));
		((TextView)findViewById(R.id.lblTip)).setText(currencyFormatter.format(mTip));
		((TextView)findViewById(R.id.lblTotal)).setText(currencyFormatter.format(mSubtotal + mDelivery + mTax + mTip));
		
		// The tip row is hidden only when the tip is exactly zero.
		findViewById(R.id.tbrTip).setVisibility((mTip == 0) ? View.GONE : View.VISIBLE);
		
		// Passes the latest subtotal to the tip picker.
		this.mTipPickerDialog.getTipPicker().setSubTotal(mSubtotal);
		
		// Context menus are registered only once an order has been shown, so long presses before
		// the first load do nothing.
		registerForContextMenu(getListView());
	}
}
