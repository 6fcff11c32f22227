/*
 * Lets the user pick an order type, a date and a time for the current restaurant before ordering.
 * On each resume it loads "GetMenuOptions", or reuses the request kept across a configuration
 * change. It fills the type spinner from the AcceptedTypes bit flags and gives the date and time
 * spinners empty adapters. Spinner selections chain together: a type fills the dates and times
 * from that type's AvailableDays, a date refills the times in 15-minute steps, and each selection
 * updates the ASAP estimate. The select button checks the choices, sends "UpdateOrder", shows any
 * notice that comes back, and then opens either the delivery screen or the menu.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.data.SpinnerItem;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;
import net.cytalia.android.mobileapp.utility.JSONUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupTimeActivity extends Activity implements AdapterView.OnItemSelectedListener {
	protected PreferenceHelper mPrefs;
	protected JSONRequest jsonRequest;
	
	/**
	 * Order type, date and time spinners; all three call onItemSelected.
	 */
	protected Spinner cmbType, cmbDate, cmbTime;
	protected TextView lblEstimate;
	
	/**
	 * The same format both builds the date labels and parses them back when sorting.
	 */
	protected DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
	/**
	 * Set to the America/Chicago zone in onCreate and used for the time slot labels.
	 */
	protected DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Step between time slots, 900,000 ms.
	 */
	protected final long MILLIS_IN_15_MINUTES = 15 * 60 * 1000;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.pickuptime);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.pickuptime_title);
        
        mPrefs = new PreferenceHelper(this);

        // A restaurantId extra is saved as the current restaurant; without extras, the saved
        // restaurant is used.
        if (getIntent().getExtras() != null) {
    		mPrefs.setCurrentRestaurant(getIntent().getExtras().getInt("restaurantId"));
    		mPrefs.savePreferences();
    	}
        
        // Set timezone to Central
        timeFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        
        cmbType = (Spinner)findViewById(R.id.cmbType);
        cmbDate = (Spinner)findViewById(R.id.cmbDate);
        cmbTime = (Spinner)findViewById(R.id.cmbTime);
        lblEstimate = (TextView)findViewById(R.id.lblEstimate);
        
        cmbDate.setOnItemSelectedListener(this);
        cmbType.setOnItemSelectedListener(this);
        cmbTime.setOnItemSelectedListener(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
		// Keeps the downloaded options across a configuration change so downloadOptions can reuse
		// them.
		return jsonRequest;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Runs on every resume, so the options are downloaded again unless a request was kept from
    	// a configuration change.
    	downloadOptions();
    }
    
    protected void downloadOptions() {
    	// Check for saved JSONRequest object
    	jsonRequest = (JSONRequest)getLastNonConfigurationInstance();
    	
    	// Download options if none existing
    	if (jsonRequest == null) {
    		jsonRequest = new JSONRequest(this, "GetMenuOptions");
            jsonRequest.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
            
    		new JSONAsyncTask(this, R.string.load_progress, jsonRequest, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
				@Override
				public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
					populateOptions();
				}
    		}).execute();
    	} else {
    		populateOptions();
    	}
    }
    
    protected void populateOptions() {
    	// The type list is filled here, while the date and time lists start empty and are filled
    	// by onItemSelected.
    	ArrayAdapter<SpinnerItem<Integer>> typeAdapter = new ArrayAdapter<SpinnerItem<Integer>>(this, android.R.layout.simple_spinner_item);
    	ArrayAdapter<SpinnerItem<String>> dateAdapter = new ArrayAdapter<SpinnerItem<String>>(this, android.R.layout.simple_spinner_item);
    	ArrayAdapter<SpinnerItem<Date>> timeAdapter = new ArrayAdapter<SpinnerItem<Date>>(this, android.R.layout.simple_spinner_item);
    	int mAcceptedTypes = 0;
    	
    	typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     	dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     	timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     	
    	// AcceptedTypes is a bit mask: 1 adds Delivery (value 1), 2 adds Dine-in (value 2), 8 adds
    	// In-store (value 4). For example 9 gives Choose, Carryout, Delivery, In-store. Carryout
    	// is always offered and shares value 0 with the placeholder, so code checks the position,
    	// not the value, to spot the placeholder.
    	mAcceptedTypes = jsonRequest.getResponse().optJSONObject(0).optInt("AcceptedTypes");
    	
    	typeAdapter.add(new SpinnerItem<Integer>("Choose Order Type", 0));
    	typeAdapter.add(new SpinnerItem<Integer>(this.getResources().getText(R.string.ordertype_carryout), 0));
    	
    	if ((mAcceptedTypes & 1) == 1)
    		typeAdapter.add(new SpinnerItem<Integer>(this.getResources().getText(R.string.ordertype_delivery), 1));
    	if ((mAcceptedTypes & 2) == 2)
    		typeAdapter.add(new SpinnerItem<Integer>(this.getResources().getText(R.string.ordertype_dinein), 2));
    	if ((mAcceptedTypes & 8) == 8)
    		typeAdapter.add(new SpinnerItem<Integer>(this.getResources().getText(R.string.ordertype_instore), 4));

    	cmbType.setAdapter(typeAdapter);
    	cmbDate.setAdapter(dateAdapter);
    	cmbTime.setAdapter(timeAdapter);
    }
    
    /**
     * Each key in days is a date string. Its label is the FULL date format, and its value is the
     * raw key used later to look up that day's times.
     */
    protected void populateDates(JSONObject days) {
    	@SuppressWarnings("unchecked")
		final ArrayAdapter<SpinnerItem<String>> adapter = (ArrayAdapter<SpinnerItem<String>>)cmbDate.getAdapter();
    	Date mDate;
    	
    	adapter.clear();

    	// With no keys the date list stays empty, which in turn leaves the times empty.
    	if (days.names() != null) {
    		// Load available drop-down values
			for (int i=0; i < days.names().length(); i++) {
				mDate = new Date(Date.parse(days.names().optString(i)));
				
				adapter.add(new SpinnerItem<String>(dateFormat.format(mDate), days.names().optString(i)));
			}
			
			// Sorts by parsing the labels back into dates; a label that fails to parse counts as
			// equal.
			adapter.sort(new Comparator<SpinnerItem<String>>() {
				@Override
				public int compare(SpinnerItem<String> object1, SpinnerItem<String> object2) {
					int compareTo = 0;
					try {
						compareTo = dateFormat.parse(object1.text.toString()).compareTo(dateFormat.parse(object2.text.toString()));
					} catch (ParseException e) { }
							
					return compareTo;
				}
    		});
			
			// Notify listeners of data changes
			adapter.notifyDataSetChanged();
		}
    }

    /**
     * Expands each StartTime–EndTime range for the selected date into slots 15 minutes apart, both
     * ends included. For example, 11:00 to 11:30 gives 11:00, 11:15 and 11:30.
     */
    protected void populateTimes(JSONObject days) {
    	@SuppressWarnings("unchecked")
		final ArrayAdapter<SpinnerItem<Date>> adapter = (ArrayAdapter<SpinnerItem<Date>>)cmbTime.getAdapter();
    	JSONArray mAvailableTimes;
    	Date mDate, mEndTime;
    	
    	adapter.clear();
   
    	// With no date selected, the times stay empty.
    	if (cmbDate.getSelectedItem() != null) {
    		// Load available drop-down values
    		mAvailableTimes = days.optJSONArray((String)((SpinnerItem<?>)cmbDate.getSelectedItem()).value);
    		for (int x=0; x < mAvailableTimes.length(); x++) {
    			mDate = JSONUtility.jsonStringToDate(mAvailableTimes.optJSONObject(x).optString("StartTime"));
    			mEndTime = JSONUtility.jsonStringToDate(mAvailableTimes.optJSONObject(x).optString("EndTime"));
    			
    			while (mDate.getTime() <= mEndTime.getTime()) {
    				// Only the very first slot in the whole list can read ASAP, and only if its
    				// range has ASAP set; every other slot shows its formatted time.
    				adapter.add(new SpinnerItem<Date>((adapter.isEmpty() && mAvailableTimes.optJSONObject(x).optBoolean("ASAP", false)) ? this.getResources().getString(R.string.asap) : timeFormat.format(mDate), mDate));
    				
    				// Increment mDate
    				mDate = new Date(mDate.getTime() + MILLIS_IN_15_MINUTES);
    			} // While
    		} // For
    		
    		// Notify listeners of data changes
    		adapter.notifyDataSetChanged();
    	}
    }
    
    public void btnSelect_onClick(View sender) {
    	// Position 0 is the "Choose Order Type" placeholder.
    	if (cmbType.getSelectedItemPosition() == 0) {
    		// Get an order type
    		Toast.makeText(this, "Please select an order type.", Toast.LENGTH_LONG).show();
    		return;
    	} else if (cmbTime.getCount() == 0) {
    		// Not a valid time
    		Toast.makeText(this, "No valid time is available for that date/type.  Please select a different date or order type.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	JSONRequest request = new JSONRequest(this, "UpdateOrder");
        request.addParameter("RestaurantID", mPrefs.getCurrentRestaurant());
        
        JSONObject updateOrder = new JSONObject();
        try {
        	// The time is sent in the America/Chicago zone, and ASAP is true when the chosen
        	// slot's label is the ASAP text.
        	updateOrder.put("SelectedTime", JSONUtility.dateToJsonString(((SpinnerItem<Date>)cmbTime.getSelectedItem()).value, TimeZone.getTimeZone("America/Chicago")));
        	updateOrder.put("ASAP", ((SpinnerItem<Date>)cmbTime.getSelectedItem()).text.equals(getResources().getString(R.string.asap)));
        	updateOrder.put("Type", ((SpinnerItem<?>)cmbType.getSelectedItem()).value);
        	
        	request.getJSONSendObject().put("Update", updateOrder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
        new JSONAsyncTask(this, R.string.load_progress, request, new JSONAsyncTask.OnJSONAsyncTaskExecuted() {
			@Override
			public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
				// A non-empty second element in the response is shown as a notice, and the screen
				// moves on after OK; otherwise it moves on at once.
				if (!request.getResponse().optString(1).equals("")) {
					new AlertDialog.Builder(PickupTimeActivity.this)
	        			.setTitle("Notice")
	        			.setMessage(request.getResponse().optString(1))
	        			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				// Move to next screen
		        				PickupTimeActivity.this.moveNext();
			    			} // Click
			    		})
						.show();
				} else {
					// Move to next screen
    				moveNext();
				}
			}
        }).execute();
    }
    
    private void moveNext() {
		// Only type value 1 (delivery) goes to the delivery screen; every other type goes to the
		// menu categories.
		if (((SpinnerItem<Integer>)cmbType.getSelectedItem()).value == 1) {
			// Delivery order
			startActivity(new Intent(this,  DeliveryActivity.class));
		} else {
			// Not a delivery order
			startActivity(new Intent(this,  MenuCategoryListActivity.class));
		}
    }
    
    /**
     * Shows the minimum delivery or order time, only when it is above 0 and the ASAP slot is
     * selected; e.g. MinOrderTime 20 reads "Ready in approximately 20 minutes". INVISIBLE keeps
     * the label's space in the layout.
     */
    private void showEstimate(Boolean isDelivery) {
    	JSONObject mResponse = jsonRequest.getResponse().optJSONObject(0);
    	int mMinTime;
    	SpinnerItem<Date> mTime = (SpinnerItem<Date>)cmbTime.getSelectedItem();
    	
		if (isDelivery) {
	    	mMinTime = mResponse.optInt("MinDeliveryTime", 0);
		} else {
	    	mMinTime = mResponse.optInt("MinOrderTime", 0);
		}
		
		if (mMinTime > 0 && mTime != null && mTime.text.equals(getResources().getString(R.string.asap))) {
			lblEstimate.setText(String.format("%s in approximately %s minutes", (isDelivery) ? "Delivered" : "Ready", mMinTime));
			lblEstimate.setVisibility(View.VISIBLE);
		} else {
			lblEstimate.setVisibility(View.INVISIBLE);
		}
    }

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		JSONObject mDaysFilter = null;
		
    	// A time change needs no day data, only a fresh estimate. Delivery reads the Delivery
    	// days, and every other type reads the Carryout days.
    	if (parentView != cmbTime) {
	    	if (((SpinnerItem<Integer>)cmbType.getSelectedItem()).value == 1) {
	    		mDaysFilter = jsonRequest.getResponse().optJSONObject(0).optJSONObject("AvailableDays").optJSONObject("Delivery");
			} else {
	    		mDaysFilter = jsonRequest.getResponse().optJSONObject(0).optJSONObject("AvailableDays").optJSONObject("Carryout");
			}
    	}
    	
    	// While the placeholder type is selected, nothing is filled and no estimate is shown.
    	if (cmbType.getSelectedItemPosition() != 0) {
    		// Days and times is only available if order type is not blank
    		if (parentView == cmbType) {
    			// Dates are filled before times because populateTimes reads the date spinner's
    			// selection.
    			populateDates(mDaysFilter);
    			populateTimes(mDaysFilter);
    		}
    		
    		if (parentView == cmbDate) {
        		populateTimes(mDaysFilter);
        	}

        	showEstimate((((SpinnerItem<Integer>)cmbType.getSelectedItem()).value == 1));
    	}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		// When the date selection is cleared, the time list is emptied.
		if (parentView == cmbDate) {
			// Do not populate time field
			ArrayAdapter<SpinnerItem<Date>> adapter = (ArrayAdapter<SpinnerItem<Date>>)cmbTime.getAdapter();
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}
}
