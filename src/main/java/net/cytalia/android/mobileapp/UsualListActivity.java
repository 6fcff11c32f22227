/*
 * Lists the saved usual orders for the current restaurant and, after a confirmation dialog, sets
 * one (SetUsual) or deletes one (DeleteUsual). Every request runs through JSONAsyncTask with this
 * activity as the callback. The jsonRequest field always holds whichever request ran last; click
 * handlers read rows from its response by position, and onPostExecute rebuilds the list from it.
 * GetUsuals runs on each onResume, so the list reloads whenever the screen comes back to the
 * foreground.
 */
package net.cytalia.android.mobileapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONArrayAdapter;
import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.dialog.ConfirmDialog;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsualListActivity extends ListActivity implements JSONAsyncTask.OnJSONAsyncTaskExecuted {
		
	protected PreferenceHelper mPrefs;
	/**
	 * Shared by the GetUsuals, SetUsual and DeleteUsual calls and replaced before each one, so its
	 * response matches the shown list only while the last call's result is displayed.
	 */
	protected JSONRequest jsonRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.usual_list);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		((TextView)findViewById(R.id.lblTitle)).setText(R.string.usual_title);
		
		mPrefs = new PreferenceHelper(this);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetching in onResume rather than onCreate reloads the list each time the screen returns.
		jsonRequest = new JSONRequest(this, "GetUsuals");		
		jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
		
		new JSONAsyncTask(this, R.string.load_progress, jsonRequest, this).execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.usual_context, menu);
	  menu.setHeaderTitle(R.string.order_contextmenu_title);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {	  
	  // The long-pressed row's position comes from the list's context menu info.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  
	  switch (item.getItemId()) {	 
	  	case R.id.contextmenu_delete:
	  		// The row is captured before the dialog opens, so the callback sends this usual even
	  		// though jsonRequest is replaced inside it.
	  		final JSONObject usual = jsonRequest.getResponse().optJSONObject(info.position);
	  				  		
			new ConfirmDialog(this, info.position, R.string.dialog_confirm_delete, new ConfirmDialog.OnConfirmListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which, long id) {
					// The delete request replaces jsonRequest, so when it completes onPostExecute
					// builds the list from the DeleteUsual response.
					jsonRequest = new JSONRequest(UsualListActivity.this, "DeleteUsual");
					jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant()); 		
					
					try {
						jsonRequest.getJSONSendObject().put("Usual", usual);
					} catch (JSONException e) {
						e.printStackTrace();
					}
										
					new JSONAsyncTask(UsualListActivity.this, R.string.send_progress, jsonRequest, UsualListActivity.this).execute();
				}
			}).show();
	  		
	  		return true;		    
	  }
	  
	  // Menu items other than delete fall through to the default handling.
	  return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {        
		// A tap asks for confirmation and then sends the tapped usual as the new SetUsual choice.
		final JSONObject usual = jsonRequest.getResponse().optJSONObject(position);
				
		new ConfirmDialog(this, position, R.string.dialog_confirm_usual, new ConfirmDialog.OnConfirmListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which, long id) {
				jsonRequest = new JSONRequest(UsualListActivity.this, "SetUsual");
				jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant()); 		
				
				try {
					jsonRequest.getJSONSendObject().put("Usual", usual);
				} catch (JSONException e) {
					e.printStackTrace();
				}
									
				new JSONAsyncTask(UsualListActivity.this, R.string.send_progress, jsonRequest, UsualListActivity.this).execute();
			}
		}).show();			 		
	}
	
	@Override
	public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {		
		// One callback serves all three calls, told apart by method name. SetUsual shows a message
		// and finishes without rebuilding the list. GetUsuals and DeleteUsual fall through to
		// populateUsuals.
		if ("DeleteUsual".equals(request.getMethodName())) {
			Toast.makeText(this, R.string.usual_deleted, Toast.LENGTH_LONG).show();
		} else if ("SetUsual".equals(request.getMethodName())) {
			Toast.makeText(this, R.string.usual_set, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		populateUsuals();
	}	
		
	private void populateUsuals() {			
			// Builds from whatever response the last finished request left in jsonRequest.
			UsualAdapter uAdapter = new UsualAdapter(UsualListActivity.this, R.layout.usual_item, jsonRequest.getResponse());
			
	    	setListAdapter(uAdapter);
	    	
	    	// Registering the list enables the long-press context menu that onContextItemSelected
	    	// handles.
	    	registerForContextMenu(getListView());
	}
		
	protected class UsualAdapter extends JSONArrayAdapter {

		public UsualAdapter(Context context, int resourceId, JSONArray objects) {
			super(context, resourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			ViewHolder holder;			
			
			if (convertView == null) {				
				convertView = inflater.inflate(resourceId, parent, false);	

				holder = new ViewHolder();

				holder.lblItems = (TextView) convertView.findViewById(R.id.lblItems);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
	            
	            convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject item = getItem(position);
									
			// ItemCount is shown as text, so 3 reads "3 Item(s) in this order".
			holder.lblItems.setText(item.optString("ItemCount") + " Item(s) in this order");
			holder.lblName.setText(item.optString("Name"));			

			return convertView;
		}

		protected class ViewHolder {
			TextView lblItems;		
			TextView lblName;			
		}
	}		
}
