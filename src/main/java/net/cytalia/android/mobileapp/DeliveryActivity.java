/*
 * Edits the delivery address for the current restaurant's order. The saved address is requested
 * once in onCreate with GetDeliveryInfo and fills the form. Pressing select sends the edited
 * fields as NewInfo through UpdateDeliveryInfo, and a true reply moves on to the menu categories.
 * Both replies arrive in onPostExecute, which tells them apart by method name.
 */
package net.cytalia.android.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import net.cytalia.android.mobileapp.data.JSONAsyncTask;
import net.cytalia.android.mobileapp.data.JSONRequest;
import net.cytalia.android.mobileapp.preferences.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity implements JSONAsyncTask.OnJSONAsyncTaskExecuted {

	protected EditText txtAddress1, txtAddress2, txtCity, txtState, txtZipCode;
	/**
	 * Location type choice; its position is zero-based while the server value is one-based.
	 */
	protected Spinner cmbLocationType;
	protected PreferenceHelper mPrefs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery);
        
        txtAddress1 = (EditText)findViewById(R.id.txtAddress1);
        txtAddress2 = (EditText)findViewById(R.id.txtAddress2);
        txtCity = (EditText)findViewById(R.id.txtCity);
        txtState = (EditText)findViewById(R.id.txtState);
        txtZipCode = (EditText)findViewById(R.id.txtZipCode);
        cmbLocationType = (Spinner)findViewById(R.id.cmbLocation);
        
        mPrefs = new PreferenceHelper(this);
        
        // Unlike the update, this request carries no RestaurantID parameter.
        JSONAsyncTask task = new JSONAsyncTask(this, R.string.load_progress, "GetDeliveryInfo", this);
        task.execute();
    }

	@Override
	public void onPostExecute(JSONAsyncTask sender, JSONRequest request) {
		if(request.getMethodName() == "GetDeliveryInfo") {
			JSONObject mItem = request.getResponse().optJSONObject(0);
        	txtAddress1.setText(mItem.optString("Address1"));
        	txtAddress2.setText(mItem.optString("Address2"));
        	txtCity.setText(mItem.optString("City"));
        	txtState.setText(mItem.optString("State"));
        	txtZipCode.setText(mItem.optString("ZipCode"));
        	// Converts the server's one-based type to a spinner position; for example,
        	// LocationType 2 selects position 1, and a missing value gives optInt's 0 and so -1.
        	cmbLocationType.setSelection(mItem.optInt("LocationType") - 1);
		} else {
			// Any other reply is the update's. Its first array element must be boolean true to
			// continue; otherwise a failure toast leaves the form for another try.
			if(request.getResponse().optBoolean(0) == true) {
				Intent i = new Intent(this, MenuCategoryListActivity.class);
				startActivity(i);
			} else
				Toast.makeText(this, R.string.delivery_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	public void btnSelect_onClick(View sender) {
        JSONAsyncTask updateTask = new JSONAsyncTask(this, R.string.load_progress, "UpdateDeliveryInfo", this);
        updateTask.getJSONRequest().addParameter("RestaurantID", mPrefs.getCurrentRestaurant());

		JSONObject updateInfo = new JSONObject();
		try {
            updateInfo.put("Address1", txtAddress1.getText().toString());
            updateInfo.put("Address2", txtAddress2.getText().toString());
            updateInfo.put("City", txtCity.getText().toString());
            updateInfo.put("State", txtState.getText().toString());
            updateInfo.put("ZipCode", txtZipCode.getText().toString());
            // Adds one to turn the spinner position back into the server's numbering; for example,
            // position 0 becomes 1.
            updateInfo.put("LocationType", cmbLocationType.getSelectedItemPosition() + 1);
            updateTask.getJSONRequest().getJSONSendObject().put("NewInfo", updateInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If building NewInfo threw, the request still goes out, without NewInfo.
		updateTask.execute();
    }
}
